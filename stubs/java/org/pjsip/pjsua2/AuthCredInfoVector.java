/* Stand-in for the pjsua2 SIP stack (not served by any registry): only the members the app calls. */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}

/* Stand-in for the pjsua2 SIP stack (not served by any registry): only the members the app calls. */
package org.pjsip.pjsua2;

/** A presence subscription; the app subscribes to none, so none is ever online. */
public class Buddy {
}

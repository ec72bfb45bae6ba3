/* Stand-in for the pjsua2 SIP stack (not served by any registry): only the members the app calls. */
package org.pjsip.pjsua2;

public class AuthCredInfo {
	/**
	 * Only username and data matter to this stub's registration; pjsua2 also matches realm and
	 * scheme against the challenge.
	 */
	final String scheme, realm, username, data;
	final int dataType;

	public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
		this.scheme = scheme;
		this.realm = realm;
		this.username = username;
		this.dataType = dataType;
		this.data = data;
	}
}

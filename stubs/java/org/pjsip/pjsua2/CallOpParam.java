/* Stand-in for the pjsua2 SIP stack (not served by any registry): only the members the app calls. */
package org.pjsip.pjsua2;

public class CallOpParam {
	pjsip_status_code statusCode = pjsip_status_code.PJSIP_SC_OK;

	public void setStatusCode(pjsip_status_code code) {
		statusCode = code;
	}
}

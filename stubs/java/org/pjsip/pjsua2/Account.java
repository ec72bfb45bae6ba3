/* Stand-in for the pjsua2 SIP stack (not served by any registry): only the members the app calls. */
package org.pjsip.pjsua2;

/**
 * A SIP account. Registration is judged here, in place of a registrar: it succeeds when the
 * account has a sip: registrar and a digest credential with a user name and a password.
 */
public class Account {
	private AccountConfig cfg;

	/** As in pjsua, an account with a registrar registers when it is created or modified. */
	public void create(AccountConfig cfg) throws Exception {
		this.cfg = cfg;
		if (!cfg.getRegConfig().getRegistrarUri().isEmpty())
			setRegistration(true);
	}

	public void modify(AccountConfig cfg) throws Exception {
		create(cfg);
	}

	public void setRegistration(boolean renew) throws Exception {
		if (cfg == null)
			throw new Exception("account not created");
		pjsip_status_code code = pjsip_status_code.PJSIP_SC_OK;
		String reason = "OK";
		int expiration = renew ? 300 : 0;
		if (renew) {
			AuthCredInfo cred = cfg.getSipConfig().getAuthCreds().isEmpty() ? null : cfg.getSipConfig().getAuthCreds().get(0);
			if (!cfg.getRegConfig().getRegistrarUri().startsWith("sip:")) {
				code = pjsip_status_code.PJSIP_SC_FORBIDDEN;
				reason = "Forbidden";
			} else if (cred == null || cred.username == null || cred.username.isEmpty() || cred.data == null || cred.data.isEmpty()) {
				code = pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
				reason = "Unauthorized";
			}
		}
		Endpoint.log("registration of " + cfg.getIdUri() + ": " + code.swigValue() + " " + reason);
		// Called at once on the caller's thread; real pjsua2 reports registration later, from its
		// own worker thread.
		onRegState(new OnRegStateParam(code, reason, expiration));
	}

	/**
	 * Plays the network's part: an INVITE from fromUri reaches this account, which is told
	 * through onIncomingCall. Returns the new call's id.
	 */
	public int ring(String fromUri) {
		int id = Call.incoming(fromUri);
		onIncomingCall(new OnIncomingCallParam(id));
		return id;
	}

	public void onRegState(OnRegStateParam prm) {
	}

	public void onIncomingCall(OnIncomingCallParam prm) {
	}
}

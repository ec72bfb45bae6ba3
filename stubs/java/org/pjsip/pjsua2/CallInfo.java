/* Stand-in for the pjsua2 SIP stack (not served by any registry): only the members the app calls. */
package org.pjsip.pjsua2;

public class CallInfo {
	private final int id;
	private final pjsip_role_e role;
	private final pjsip_inv_state state;
	private final String remoteUri;

	CallInfo(int id, pjsip_role_e role, pjsip_inv_state state, String remoteUri) {
		this.id = id;
		this.role = role;
		this.state = state;
		this.remoteUri = remoteUri;
	}

	public int getId() {
		return id;
	}

	public pjsip_role_e getRole() {
		return role;
	}

	public pjsip_inv_state getState() {
		return state;
	}

	public String getStateText() {
		// Gives DISCONNECTED for the last state, where pjsip's own state names spell it
		// DISCONNCTD.
		return state.name().substring("PJSIP_INV_STATE_".length());
	}

	public String getRemoteUri() {
		return remoteUri;
	}
}

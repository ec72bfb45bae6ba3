/* Stand-in for the pjsua2 SIP stack (not served by any registry): only the members the app calls. */
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;

/** A call; answer and hangup move it through its states, each reported by onCallState. */
public class Call {
	private static final Map<Integer, String> ringing = new HashMap<Integer, String>();
	private static int nextId = 0;

	private final int id;
	private final pjsip_role_e role;
	private final String remoteUri;
	private pjsip_inv_state state;

	static synchronized int incoming(String fromUri) {
		int id = nextId++;
		ringing.put(id, fromUri);
		return id;
	}

	public Call(Account acc, int callId) {
		synchronized (Call.class) {
			String from = ringing.remove(callId);
			if (from != null) {
				id = callId;
				role = pjsip_role_e.PJSIP_ROLE_UAS;
				remoteUri = from;
				state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
			} else {
				id = nextId++;
				role = pjsip_role_e.PJSIP_ROLE_UAC;
				remoteUri = "";
				state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
			}
		}
	}

	public int getId() {
		return id;
	}

	public CallInfo getInfo() throws Exception {
		return new CallInfo(id, role, state, remoteUri);
	}

	public void answer(CallOpParam prm) throws Exception {
		if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
			throw new Exception("call " + id + " is over");
		// A 2xx jumps straight to CONFIRMED here; in pjsua2 the call passes through CONNECTING
		// until the ACK arrives.
		int code = prm.statusCode.swigValue();
		if (code < 200)
			state = pjsip_inv_state.PJSIP_INV_STATE_EARLY;
		else if (code < 300)
			state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
		else
			state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
		Endpoint.log("call " + id + " answered " + code);
		// Runs at once on the caller's thread; pjsua2 calls onCallState later, from its own
		// thread.
		onCallState(new OnCallStateParam());
	}

	public void hangup(CallOpParam prm) throws Exception {
		if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
			throw new Exception("call " + id + " is over");
		state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
		Endpoint.log("call " + id + " hung up " + prm.statusCode.swigValue());
		onCallState(new OnCallStateParam());
	}

	public void onCallState(OnCallStateParam prm) {
	}
}

/*
 * Callback interface for SIP events: registration result, incoming calls, call state and buddy
 * state.
 */
package com.valrevio.zero;

import org.pjsip.pjsua2.pjsip_status_code;

interface MyAppObserver {
    void notifyRegState(pjsip_status_code code, String reason, int expiration);
    void notifyIncomingCall(MyCall call);
    void notifyCallState(MyCall call);
    void notifyBuddyState(MyBuddy buddy);
}

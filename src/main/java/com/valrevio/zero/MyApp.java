/*
 * Wraps a pjsua2 endpoint and the accounts created on it. init starts the library, addAcc
 * registers accounts, and deinit tears everything down. The account, call and buddy subclasses
 * forward registration, incoming-call and call-state events to one static observer.
 */
package com.valrevio.zero;

import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * The SIP endpoint of the app and its accounts; every state change goes to the observer.
 */
class MyApp {
	/**
	 * Static and created when the class loads, so every MyApp instance shares one endpoint.
	 */
	public static Endpoint ep = new Endpoint();
	/**
	 * Static because the account and call callbacks reach it through the class, not through an
	 * instance.
	 */
	public static MyAppObserver observer;
	public ArrayList<MyAccount> accList = new ArrayList<MyAccount>();
	/**
	 * Held in a field so the writer given to the log config stays referenced for the endpoint's
	 * lifetime.
	 */
	private MyLogWriter logWriter = new MyLogWriter();

	public void init(MyAppObserver obs, String app_dir) {
		observer = obs;
		try {
			// Must run in this order: create, then init, then start. A failure at any step skips
			// the rest and is only printed.
			ep.libCreate();
			EpConfig epConfig = new EpConfig();
			epConfig.getLogConfig().setWriter(logWriter);
			ep.libInit(epConfig);
			ep.libStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public MyAccount addAcc(AccountConfig cfg) {
		MyAccount acc = new MyAccount(cfg);
		try {
			// If create fails, null is returned and the account is never added to accList.
			acc.create(cfg);
		} catch (Exception e) {
			return null;
		}
		accList.add(acc);
		return acc;
	}

	public void deinit() {
		// The list is cleared before the library is destroyed.
		accList.clear();
		ep.libDestroy();
	}
}

class MyAccount extends Account {
	public ArrayList<MyBuddy> buddyList = new ArrayList<MyBuddy>();
	public AccountConfig cfg;

	MyAccount(AccountConfig config) {
		cfg = config;
	}

	@Override
	public void modify(AccountConfig config) throws Exception {
		super.modify(config);
		// cfg changes only if super.modify did not throw.
		cfg = config;
	}

	@Override
	public void onRegState(OnRegStateParam prm) {
		MyApp.observer.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
	}

	@Override
	public void onIncomingCall(OnIncomingCallParam prm) {
		// Wraps the incoming call ID in a MyCall so that its state changes reach the observer.
		MyCall call = new MyCall(this, prm.getCallId());
		MyApp.observer.notifyIncomingCall(call);
	}
}

class MyCall extends Call {
	MyCall(MyAccount acc, int call_id) {
		super(acc, call_id);
	}

	@Override
	public void onCallState(OnCallStateParam prm) {
		MyApp.observer.notifyCallState(this);
	}
}

class MyBuddy extends Buddy {
	public BuddyConfig cfg;

	MyBuddy(BuddyConfig config) {
		cfg = config;
	}

	/**
	 * Always "Offline", whatever the buddy's state.
	 */
	String getStatusText() {
		return "Offline";
	}
}

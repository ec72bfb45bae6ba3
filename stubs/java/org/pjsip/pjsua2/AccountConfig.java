/* Stand-in for the pjsua2 SIP stack (not served by any registry): only the members the app calls. */
package org.pjsip.pjsua2;

public class AccountConfig {
	private String idUri = "";
	private final NatConfig natConfig = new NatConfig();
	private final RegConfig regConfig = new RegConfig();
	private final SipConfig sipConfig = new SipConfig();

	public static class NatConfig {
		/**
		 * Never read by this stub's Account, so ICE and the proxies change nothing, whereas in
		 * pjsua2 they shape how registrations and calls travel.
		 */
		boolean iceEnabled;

		public void setIceEnabled(boolean enabled) {
			iceEnabled = enabled;
		}
	}

	public static class RegConfig {
		String registrarUri = "";

		public void setRegistrarUri(String uri) {
			registrarUri = uri;
		}

		public String getRegistrarUri() {
			return registrarUri;
		}
	}

	public static class SipConfig {
		private final AuthCredInfoVector authCreds = new AuthCredInfoVector();
		private final StringVector proxies = new StringVector();

		public AuthCredInfoVector getAuthCreds() {
			return authCreds;
		}

		public StringVector getProxies() {
			return proxies;
		}

		@Override
		public String toString() {
			return "proxies=" + proxies + " creds=" + authCreds.size();
		}
	}

	public void setIdUri(String uri) {
		idUri = uri;
	}

	public String getIdUri() {
		return idUri;
	}

	public NatConfig getNatConfig() {
		return natConfig;
	}

	public RegConfig getRegConfig() {
		return regConfig;
	}

	public SipConfig getSipConfig() {
		return sipConfig;
	}
}

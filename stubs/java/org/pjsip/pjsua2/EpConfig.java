/* Stand-in for the pjsua2 SIP stack (not served by any registry): only the members the app calls. */
package org.pjsip.pjsua2;

public class EpConfig {
	private final LogConfig logConfig = new LogConfig();

	public static class LogConfig {
		LogWriter writer;

		public void setWriter(LogWriter writer) {
			this.writer = writer;
		}
	}

	public LogConfig getLogConfig() {
		return logConfig;
	}
}

/* Stand-in for the pjsua2 SIP stack (not served by any registry): only the members the app calls. */
package org.pjsip.pjsua2;

/** The library's life cycle; it hands each log line to the writer of its EpConfig. */
public class Endpoint {
	private static LogWriter writer;

	public void libCreate() throws Exception {
	}

	public void libInit(EpConfig cfg) throws Exception {
		writer = cfg.getLogConfig().writer;
	}

	public void libStart() throws Exception {
		log("pjsua started");
	}

	public void libDestroy() {
		log("pjsua destroyed");
		writer = null;
	}

	static void log(String msg) {
		if (writer != null)
			writer.write(new LogEntry(msg));
	}
}

/* Stand-in for the pjsua2 SIP stack (not served by any registry): only the members the app calls. */
package org.pjsip.pjsua2;

/** The library's life cycle; it hands each log line to the writer of its EpConfig. */
public class Endpoint {
	private static LogWriter writer;
	private boolean started;

	public void libCreate() throws Exception {
		started = false;
	}

	public void libInit(EpConfig cfg) throws Exception {
		writer = cfg.getLogConfig().writer;
	}

	public void libStart() throws Exception {
		started = true;
		log("pjsua started");
	}

	public void libDestroy() {
		started = false;
		log("pjsua destroyed");
		writer = null;
	}

	public boolean isStarted() {
		return started;
	}

	static void log(String msg) {
		if (writer != null)
			writer.write(new LogEntry(msg));
	}
}

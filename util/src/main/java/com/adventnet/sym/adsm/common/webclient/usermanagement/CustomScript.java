/*
 * Runs one PowerShell command for a custom script under a time limit and returns its printed
 * output. How it ended is kept as localized text, which getScriptExecutionStatus gives only after
 * runThread has returned.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CustomScript {

	private final AdventNetResourceBundle rb;
	private final Long timeout;
	private final String command;
	private String scriptExecutionStatus;

	public CustomScript(AdventNetResourceBundle rb, Long timeout, String command, boolean isPowerShell, String source, String module, JSONObject auditProps) {
		this.rb = rb;
		this.timeout = timeout;
		this.command = command;
	}

	/**
	 * Runs the command through PowerShell (the setting ads.powershell.path, powershell.exe by default) in its own process,
	 * waits at most timeout seconds, ends it after that, and answers what it printed.
	 */
	public String runThread() throws IOException, InterruptedException {
		// PowerShell's & operator invokes the command string; errors are merged into the output so
		// a single reader takes both.
		Process process = new ProcessBuilder(System.getProperty("ads.powershell.path", "powershell.exe"), "-ExecutionPolicy", "Bypass", "-Command", "& " + command)
				.redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Reading on another thread keeps a chatty script from blocking on a full pipe while
		// waitFor counts down.
		Thread reader = new Thread(() -> {
			try {
				process.getInputStream().transferTo(output);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		reader.start();
		if(process.waitFor(timeout, TimeUnit.SECONDS)) {
			reader.join();
			int exitCode = process.exitValue();
			// Exit code 1, for example, gives the failed text formatted with "1".
			scriptExecutionStatus = exitCode == 0 ? rb.getString("ads.custom_script.completed") : MessageFormat.format(rb.getString("ads.custom_script.failed"), String.valueOf(exitCode));
		}else {
			// Children are ended first so none outlive the script; the output returned is whatever
			// was read by then.
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			scriptExecutionStatus = rb.getString("ads.custom_script.timed_out");
		}
		return output.toString();
	}

	public String getScriptExecutionStatus() {
		return scriptExecutionStatus;
	}
}

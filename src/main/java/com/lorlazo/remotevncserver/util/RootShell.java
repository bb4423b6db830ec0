package com.lorlazo.remotevncserver.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RootShell extends Thread {
	boolean running = false;
	private final Process process = Runtime.getRuntime().exec("su");

	final InputStream stdout = process.getInputStream();
	private final OutputStream stdin  = new BufferedOutputStream(process.getOutputStream(), 1024);
	final InputStream stderr = process.getErrorStream();

	public RootShell(final boolean suppressed) throws IOException {
		if (suppressed) { new StdoutPump(this).start(); new StderrPump(this).start(); }
		start();
	}

	public void writeLine(final String cmd) throws IOException {
		stdin.write(SecurityUtils.toAsciiBytes(cmd + SecurityUtils.lineSeparator));
		stdin.flush();
	}

	public boolean isRunning() { return running && isAlive(); }

	@Override public void run() {
		running = true;
		try { process.waitFor(); process.destroy(); } catch (final Exception e) { e.printStackTrace(); } finally { running = false; }
	}
}

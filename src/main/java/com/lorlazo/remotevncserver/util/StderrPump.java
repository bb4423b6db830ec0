package com.lorlazo.remotevncserver.util;

 class StderrPump extends Thread {
	final RootShell shell;

	StderrPump(final RootShell shell) {this.shell = shell;}

	@Override
	public void run() {
		try {
			final byte[] buff = new byte[1024];
			while (shell.stderr.read(buff) != -1);
			shell.running = false;
		} catch (final Exception e) { e.printStackTrace(); }
	}
}

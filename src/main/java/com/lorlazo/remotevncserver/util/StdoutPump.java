package com.lorlazo.remotevncserver.util;

 class StdoutPump extends Thread {
	final RootShell shell;

	StdoutPump(final RootShell shell) {this.shell = shell;}

	@Override
	public void run() {
		try {
			final byte[] buff = new byte[1024];
			while (shell.stdout.read(buff) != -1);
			shell.running = false;
		} catch (final Exception e) { e.printStackTrace(); }
	}
}

package com.lorlazo.remotevncserver.server;

import com.lorlazo.remotevncserver.client.ClientHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ConnectionListener extends Thread {
	private final ServerSocket sock;

	public ConnectionListener(final int port) throws IOException {
		sock = new ServerSocket(port);
		sock.setReuseAddress(true);
	}

	public void        close()  { try { sock.close(); } catch (final Exception e) { e.printStackTrace(); } }

	@Override
	public        void run()    {
		try {
			while (!sock.isClosed()) {
				final Socket client = sock.accept();
				new Thread(new ClientHandler(client)).start();
			}
		} catch (final Exception e) { e.printStackTrace(); }
	}
}

package com.lorlazo.remotevncserver.server;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.lorlazo.remotevncserver.client.ClientHandler;
import com.lorlazo.remotevncserver.util.SettingsCache;

import java.net.Socket;

public class VncService extends Service {
	private ConnectionListener listener;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;

	@Override public IBinder onBind(final Intent intent) { return null; }

	@Override
	public void onCreate() {
		super.onCreate();
		if (!SettingsCache.isVncEnabled()) return;
		if (SettingsCache.isLocalServiceEnabled()) try {
			listener = new ConnectionListener(SettingsCache.getLocalPort());
			listener.start();
		} catch (final Exception e) { Log.w("remoteVNCserver", "Cannot listen on port " + SettingsCache.getLocalPort(), e); }
		if (SettingsCache.isRemoteServiceEnabled()) new Thread(() -> {
			try { new ClientHandler(new Socket(SettingsCache.getRemoteServer(), SettingsCache.getRemotePort())).run(); }
			catch (final Exception e) { Log.w("remoteVNCserver", "Cannot connect to " + SettingsCache.getRemoteServer() + ":" + SettingsCache.getRemotePort(), e); }
		}).start();
		if (SettingsCache.getDevSleep() != 0) {
			wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(SettingsCache.getDevSleep(), "remoteVNCserver:rfb");
			wakeLock.acquire();
		}
		if (!SettingsCache.isWifiSleep()) {
			wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "remoteVNCserver");
			wifiLock.acquire();
		}
	}

	@Override
	public void onDestroy() {
		if (listener != null) listener.close();
		if (wakeLock != null) wakeLock.release();
		if (wifiLock != null) wifiLock.release();
		super.onDestroy();
	}
}

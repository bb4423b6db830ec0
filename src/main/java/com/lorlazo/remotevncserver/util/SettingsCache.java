package com.lorlazo.remotevncserver.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class SettingsCache extends BroadcastReceiver {
	private static boolean
			vncEnabled, localServiceEnabled, remoteServiceEnabled, rfbBoot, rfbClickRotate, rfbWifiSleep;
	private static int localPort, remotePort, rfbScaling, rfbImgRotation, rfbDevSleep;
	private static String remoteServer, rfbPassword;

	public static boolean isVncEnabled() { return vncEnabled; }

	public static boolean isLocalServiceEnabled() { return localServiceEnabled; }

	public static int getLocalPort() { return localPort; }

	public static boolean isRemoteServiceEnabled() { return remoteServiceEnabled; }

	public static String getRemoteServer() { return remoteServer; }

	public static int getRemotePort() { return remotePort; }

	public static String getPassword() { return rfbPassword; }

	public static boolean isBoot() { return rfbBoot; }

	public static float getScaling() { return 100.f / rfbScaling; }

	public static int getImgRotation() { return rfbImgRotation; }

	public static boolean isClickRotate() { return rfbClickRotate; }

	public static int getDevSleep() { return rfbDevSleep; }

	public static boolean isWifiSleep() { return rfbWifiSleep; }

	static {
		loadSettings();
	}

	private static void loadSettings() {
		vncEnabled           = SettingsDatabase.getBoolean("enable_vnc_service",    true);
		localServiceEnabled  = SettingsDatabase.getBoolean("enable_local_service",  true);
		localPort            = SettingsDatabase.getInt    ("local_port",            6000);
		remoteServiceEnabled = SettingsDatabase.getBoolean("enable_remote_service", true);
		remoteServer         = SettingsDatabase.getString ("remote_server",         "vnc.example");
		remotePort           = SettingsDatabase.getInt    ("remote_port",           9973);
		rfbPassword          = SettingsDatabase.getString ("rfb_password",          null);
		rfbBoot              = SettingsDatabase.getBoolean("rfb_boot",              true);
		rfbScaling           = SettingsDatabase.getInt    ("rfb_scaling",           100);
		rfbImgRotation       = SettingsDatabase.getInt    ("rfb_img_rotation",      0);
		rfbClickRotate       = SettingsDatabase.getBoolean("rfb_click_rotate",      false);
		rfbDevSleep          = SettingsDatabase.getInt    ("rfb_dev_sleep",         PowerManager.PARTIAL_WAKE_LOCK);
		rfbWifiSleep         = SettingsDatabase.getBoolean("rfb_wifi_sleep",        false);

		System.err.println("Updated settings cache");
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		loadSettings();
	}
}

package com.lorlazo.remotevncserver.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorlazo.remotevncserver.util.SettingsCache;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (SettingsCache.isBoot()) context.startService(new Intent(context, VncService.class));
	}
}

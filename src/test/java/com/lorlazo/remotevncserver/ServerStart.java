package com.lorlazo.remotevncserver;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.lorlazo.remotevncserver.util.SettingsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The start: Robolectric plays the phone. Run by the README's start command, not by the plain test run. */
@RunWith(RobolectricTestRunner.class)
public class ServerStart {
	@Test
	@SuppressWarnings("unchecked")
	public void serve() throws Exception {
		for (final String key : System.getProperties().stringPropertyNames())
			if (key.startsWith("vnc.")) SettingsDatabase.putString(key.substring(4), System.getProperty(key));
		final Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(getMainLooper()).idle();

		final Intent started = shadowOf(app).getNextStartedService();
		if (started == null) { System.out.println("The app started no service"); return; }
		final ServiceController<Service> service = Robolectric.buildService((Class<Service>) Class.forName(started.getComponent().getClassName()), started).create();
		final long seconds = Long.getLong("serve.seconds", 60);
		System.out.println("Serving for " + seconds + " seconds");
		for (final long end = System.currentTimeMillis() + 1000 * seconds; System.currentTimeMillis() < end; Thread.sleep(100))
			shadowOf(getMainLooper()).idle();
		service.destroy();
	}
}

package com.lorlazo.remotevncserver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.lorlazo.remotevncserver.server.VncService;

public class LollipopScreencapActivity extends Activity {
	private static volatile LollipopScreencapActivity active;
	private static volatile Bitmap screen;

	private MediaProjectionManager projectionManager;
	private MediaProjection projection;
	private VirtualDisplay display;
	private ImageReader reader;

	public static boolean isActive() { return active != null; }

	public static Bitmap getScreen() { return screen; }

	public static void stopActive() {
		final LollipopScreencapActivity activity = active;
		if (activity != null) activity.finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		active = this;
		startService(new Intent(this, VncService.class));
		projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
		startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) projection = projectionManager.getMediaProjection(resultCode, data);
		if (projection == null) { finish(); return; }

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
		reader.setOnImageAvailableListener(r -> {
			final Image image = r.acquireLatestImage();
			if (image == null) return;
			final Image.Plane plane = image.getPlanes()[0];
			final Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
			padded.copyPixelsFromBuffer(plane.getBuffer());
			screen = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
			image.close();
		}, null);
		display = projection.createVirtualDisplay("remoteVNCserver", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
		moveTaskToBack(true);
	}

	@Override
	protected void onDestroy() {
		if (display != null) display.release();
		if (reader != null) reader.close();
		if (projection != null) projection.stop();
		if (active == this) active = null;
		screen = null;
		super.onDestroy();
	}
}

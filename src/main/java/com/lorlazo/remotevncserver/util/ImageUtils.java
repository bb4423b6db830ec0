package com.lorlazo.remotevncserver.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class ImageUtils {
	public static Bitmap createTextBitmap(final String notification, final float textSize, final int textColor, final int width, final int height) {
		final Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Bitmap.Config conf = bm.getConfig();
		if (conf == null) conf = Bitmap.Config.ARGB_8888;
		final Bitmap mutableBitmap = bm.copy(conf, true);

		final Canvas canvas = new Canvas(mutableBitmap);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(textColor); // text color
		paint.setTextSize(textSize); // text size
		paint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY); // text shadow

		final Rect rect = new Rect();
		paint.getTextBounds(notification, 0, notification.length(), rect);
		canvas.drawText(notification, (mutableBitmap.getWidth() - rect.width()) / 2, (mutableBitmap.getHeight() - rect.height()) / 2, paint);

		return mutableBitmap;
	}

	public static byte[] toByteArray(final Bitmap bitmap, final int[] dims) {
		byte[] buff = null;
		if (bitmap != null) {
			if (dims != null && dims.length > 1) {
				dims[0] = bitmap.getWidth();
				dims[1] = bitmap.getHeight();
			}
			final ByteBuffer bb = ByteBuffer.allocate(bitmap.getByteCount());
			bitmap.copyPixelsToBuffer(bb);
			buff = bb.array();
		}
		return buff;
	}

	public static Bitmap rotateBitmap(final Bitmap bitmap, final int[] dims) {
		if (bitmap != null) try {
			final Matrix matrix = new Matrix();
			Bitmap b = bitmap;
			switch (SettingsCache.getImgRotation()) {
				case 90:  matrix.postRotate(90);  b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); break;
				case 180: matrix.postRotate(180); b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); break;
				case 270: matrix.postRotate(270); b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); break;
			}

			dims[0] = b.getWidth();
			dims[1] = b.getHeight();
			return b;
		} catch (final Exception e) { e.printStackTrace(); }
		else switch (SettingsCache.getImgRotation()) {
			case 90:
			case 270: final int t = dims[0]; dims[0] = dims[1]; dims[1] = t; break;
		}
		return null;
	}
}

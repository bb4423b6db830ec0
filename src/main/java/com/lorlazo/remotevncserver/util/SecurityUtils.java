package com.lorlazo.remotevncserver.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.lorlazo.remotevncserver.VncApplication;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
	public static final String lineSeparator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
			System.lineSeparator() : System.getProperty("line.separator");

	private static byte reverseBits(byte b) {
		byte c = 0;
		for (int i = 7; i > 0; i--) {
			c += (b & 1) << i;
			b >>= 1;
		}
		return c;
	}

	public static String getIpAddress2() {
		String ip = null;
		try {
			final WifiManager wifiManager = (WifiManager) VncApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
			final int networkIp = wifiManager.getConnectionInfo().getIpAddress();
			byte[] b = ByteBuffer.allocate(4).putInt(networkIp).array();

			//reverse array:
			for (int i = 0; i < b.length / 2; i++) { final byte t = b[i]; b[i] = b[b.length - i - 1]; b[b.length - i - 1] = t; }
			ip = InetAddress.getByAddress(b).getHostAddress();
		} catch (final Exception e) { Log.w("remoteVNCserver", "Error in MainActivity::getIpAddress()", e); }

		return ip;
	}

	public static String toBinaryString(final int i) {
		final StringBuilder sb = new StringBuilder();
		for (int k = 31; k >= 0; k--) sb.append((i >> k) & 1);
		return sb.toString();
	}

	public static byte[] toAsciiBytes(final String str) {
		try { return str.getBytes("ASCII"); } catch (final UnsupportedEncodingException e) { throw new RuntimeException(e); }
	}

	public static byte[] encryptVncPassword(final String password, final byte[] challenge) {
		byte[] data = null;
		try {
			data = desEncrypt(toDesKey(password), challenge);
		} catch (final Exception e) { Log.v("remoteVNCserver", "Invalid Password: " + e.getClass().getCanonicalName() + " ~ " + e.getLocalizedMessage()); }
		return data;
	}

	private static byte[] desEncrypt(final byte[] key, final byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
		final Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		final byte[] encrypted = new byte[cipher.getOutputSize(data.length)];
		cipher.doFinal(encrypted, cipher.update(data, 0, data.length, encrypted, 0));
		return encrypted;
	}

	public static String passwordStrength(final String password) {
		final boolean longEnough = password.length() > 5;
		final boolean hasAllCharClasses = hasAllCharClasses(password);
		return longEnough && hasAllCharClasses ? "strong" : !longEnough && !hasAllCharClasses ? "weak" : "medium";
	}

	public static boolean hasAllCharClasses(final String password) {
		boolean upper = false, lower = false, digit = false, sym = false;
		for (final char c : password.toCharArray())
				if (Character.isUpperCase(c)) upper = true;
				else if (Character.isLowerCase(c)) lower = true;
				else if (Character.isDigit(c)) digit = true;
				else sym = true;

		return upper && lower && digit && sym;
	}

	private static byte[] toDesKey(final String password) throws UnsupportedEncodingException {
		final byte[] passwd = password.getBytes("ASCII");
		final byte[] key = new byte[8];
		for (int i = 0; i < key.length; i++) if (i < passwd.length) key[i] = reverseBits(passwd[i]); else key[i] = 0;
		return key;
	}
}

package com.lorlazo.remotevncserver.util;

import com.lorlazo.remotevncserver.LollipopScreencapActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Arrays;

public class RfbDataStream {
	protected final InputStream  input;
	public  final OutputStream output;

	protected RfbDataStream(final InputStream input, final OutputStream output) {
		this.input  = input;
		this.output = output;
	}

	protected static void closeSocket(final Socket s) {
		try { System.out.println("Closing " + s.getClass().getCanonicalName()); s.close(); } catch (final Exception e) { e.printStackTrace(); }
	}

/* /\/\/\/ WRITE METHODS                                       */
	protected void  writeU32  (final long v) throws IOException         { if (toU32Bytes(v).length != 4) throw new RuntimeException("U32 must be 4 bytes"); output.write(toU32Bytes(v)); }
	protected void writeBytes (final int[] v) throws IOException        { final byte[] b = new byte[v.length]; for (int i = 0; i < b.length; ++i) b[i] = toU8(v[i]); output.write(b); }
	protected void  writeU16  (final int  v) throws IOException         { if (toU16Bytes(v).length != 2) throw new RuntimeException("U16 must be 2 bytes");  output.write(toU16Bytes(v)); }

/* /\/\/\/ READ METHODS                                        */
	protected byte[] readBytes(final int bytesToRead) throws IOException  {
		if  (bytesToRead < 1) throw new InvalidParameterException("bytesToRead must be a positive number");
		byte[] result = new byte[Math.min(bytesToRead, 8192)];

		int totalRead = 0, lastRead;
		while (totalRead < bytesToRead) {
			if (totalRead == result.length) result = Arrays.copyOf(result, (int) Math.min(bytesToRead, 2L * result.length));
			if ((lastRead = input.read(result, totalRead, result.length - totalRead)) != -1) totalRead += lastRead;
			else throw new IOException("End of stream reached while reading " + bytesToRead + " byte(s)");
		}

		return result;
	}
	protected       int[]  readIntArray(final int n) throws IOException {
		if (n < 0) throw new InvalidParameterException("n must not be negative");
		int[] result = new int[Math.min(n, 1024)];
		for (int i = 0; i < n; ++i) {
			if (i == result.length) result = Arrays.copyOf(result, (int) Math.min(n, 2L * result.length));
			result[i] = readInt32();
		}
		return result;
	}

/* /\/\/\/ CONVERSION METHODS                                  */
	protected  byte[] toU32Bytes ( final long  ui    )   { if (ui < 0 || ui > 4294967295L   ) throw new RuntimeException(ui + " is outside the range of four byte unsigned int");   return new byte[] { (byte)(ui >>> 24), (byte)(ui >>> 16), (byte)(ui >>> 8), (byte)ui };                  }
	protected  byte[] toBytes    ( final int[] ui   )   {                                                                                                                     final byte[] b = new byte[ui.length]; for (int i = 0; i < b.length; ++i) b[i] = toU8(ui[i]); return b; }
	protected   byte   toU8      ( final int   ui   )   { if (ui < 0 || ui > 255) throw new IllegalArgumentException(ui + " is outside the range of one byte unsigned int");                                     return (byte) ui;                                       }
	protected  byte[] toU16Bytes ( final int   ui   )   { if (ui < 0 || ui > 65535             ) throw new RuntimeException(ui + " is outside the range of two byte unsigned int");               return new byte[] { (byte)(ui >>> 8), (byte)ui }  ;     }
	protected    int   readU8    (                  ) throws IOException                         { final byte[] b = readBytes(1); if (b.length != 1) throw new IOException("End of stream reached while reading single byte. Length was " + b.length); return b[0] & 0xFF; }
	protected    int   readU16   (                  ) throws IOException                         { final byte[] b = new byte[4]; final byte[] u = readBytes    (2);                                              b[0] =   0; b[1] =  0; b[2] = u[0]; b[3] = u[1];                                                                                                          final int   i = ByteBuffer.wrap(b).getInt(); if (i <  0 || i > 65535           ) throw new RuntimeException("Correct the method: readU16"); return i; }
	protected    int   readU24   (                  ) throws IOException                         { final byte[] b = new byte[4]; final byte[] u = readBytes    (3);  b[0] =   0; b[1] =    u[0]; b[2] = u[1]; b[3] = u[2];  final int   i = ByteBuffer.wrap(b).getInt(); if (i <  0 || i > 16777215        ) throw new RuntimeException("Correct the method: readU24"); return i; }
	protected   long   readU32   (                  ) throws IOException                         { final byte[] b = new byte[8]; final byte[] u = readBytes    (4);  b[0] =  0x00; b[1] = 0x00; b[2] = 0x00; b[3] = 0x00; b[4] = u[0]; b[5] = u[1]; b[6] = u[2]; b[7] = u[3]; final long i = ByteBuffer.wrap(b).getLong(); if (i <  0 || i > 4294967295L           ) throw new RuntimeException("Correct the method: readU32"); return i; }

	protected   int    readInt32 () throws IOException { return ByteBuffer.wrap(readBytes(4)).getInt(); }

	protected      byte[]   toInt32Bytes ( final int   i    )   { final ByteBuffer b = ByteBuffer.allocate(4); b.putInt(i); return b.array(); }

/* /\/\/\/ CLOSING METHODS                                   */
	public void close() {
		try {System.out.println("Closing input stream"); input.close();}
		catch (final Exception e) {e.printStackTrace();}

		try {System.out.println("Closing output stream"); output.close();}
		catch (final Exception e) {e.printStackTrace();}

		LollipopScreencapActivity.stopActive();
	}
			 }

package com.telteno.mobile.backend.request;

/**
 * Hex encoding of digests and a null-safe string comparison.
 */
public final class HexEncoder {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private HexEncoder() {
	}

	/**
	 * @return lower-case hex of the bytes, two characters per byte
	 */
	public static String encode(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[i * 2] = DIGITS[(data[i] >> 4) & 0x0f];
			out[i * 2 + 1] = DIGITS[data[i] & 0x0f];
		}
		return new String(out);
	}

	/**
	 * @return true if both are null or both hold the same text
	 */
	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}

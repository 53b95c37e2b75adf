/*
 * Converts loosely typed values: NVL reads ints with a fallback, and the Compress pair writes and
 * reads numbers in the 64-character digit alphabet.
 */
package com.allavel.common;

public class ConvertUtil {

	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";

	/** The value as an int, or def when it is null, blank or not a number. */
	public static int NVL(Object value, int def) {
		try {
			// A null becomes the text null, which fails to parse; surrounding spaces are trimmed,
			// so "  12 " gives 12.
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** Writes a non-negative number in base 2^shift (shift at most 6), the shorter to store. */
	public static String CompressNumber(long value, int shift) {
		char[] buf = new char[64];
		int pos = 64;
		long mask = (1 << shift) - 1;
		do {
			// E.g. value 100 with shift 6: mask 63, and 100 & 63 = 36 gives 'a'; then 100 >>> 6 =
			// 1 gives '1', so the result is "1a".
			buf[--pos] = DIGITS.charAt((int) (value & mask));
			value >>>= shift;
		} while (value != 0);
		return new String(buf, pos, 64 - pos);
	}

	/** Reads back what CompressNumber(value, 6) wrote. */
	public static long UnCompressNumber(String text) {
		long value = 0;
		for (int i = 0; i < text.length(); i++) {
			value = (value << 6) | DIGITS.indexOf(text.charAt(i));
		}
		return value;
	}
}

/*
 * Converts between bytes and uppercase hex text, two characters per byte; parsing is handed to
 * Util.toBCD.
 */
package ui.wangpos.com.utiltool;

public class HEXUitl {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * {0x1A, 0x2B} -> "1A2B"
	 */
	public static String bytesToHex(byte[] bs) {
		char[] cs = new char[bs.length * 2];
		for (int i = 0; i < bs.length; i++) {
			// The mask drops sign extension: (byte) 0xFF >> 4 is -1, and -1 & 0xf is 15, giving
			// 'F'.
			cs[i * 2] = DIGITS[(bs[i] >> 4) & 0xf];
			cs[i * 2 + 1] = DIGITS[bs[i] & 0xf];
		}
		return new String(cs);
	}
	/**
	 * "1A2B" or "1a2b" -> {0x1A, 0x2B}
	 */
	public static byte[] hexToBytes(String s) {
		return Util.toBCD(s);
	}
}

/*
 * Exercises Util's helpers one group per test: BCD packing, byte order, zero-padded numbers and
 * amounts, and clock strings. It also covers xor, one-char-per-byte text, and amount display. The
 * first test checks main's printed output, captured by swapping System.out.
 */
package ui.wangpos.com.utiltool;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class UtilTest {
	@Test
	public void mainPrintsSampleMac() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Restored in finally, so later tests still print to the console even if main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Util.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// the UnionPay MAC "0D20B310" as hex of its text, then the text main decodes
		String[] lines = out.toString("UTF-8").split("\\R");
		assertArrayEquals(new String[] { "3044323042333130", "8F53AB54" }, lines);
	}

	@Test
	public void bcd() {
		assertArrayEquals(new byte[] { 0x00, 0x11 }, Util.toBCD(11, 4));
		// An odd digit count gets a leading zero: 123 in 3 digits becomes 0123.
		assertArrayEquals(new byte[] { 0x01, 0x23 }, Util.toBCD(123, 3));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, Util.toBCD("1234"));
		// A string is padded on the right with F nibbles instead: "123" ends in 0x3F, and "12"
		// widened to 4 digits ends in 0xFF.
		assertArrayEquals(new byte[] { 0x12, 0x3F }, Util.toBCD("123"));
		assertArrayEquals(new byte[] { 0x12, (byte) 0xFF }, Util.toBCD("12", 4));
		assertEquals(345, Util.getIntFromBCD(new byte[] { 0x12, 0x34, 0x56 }, 1, 3));
		// Here readBcdInt reads ASCII digits: "0420" from offset 1 for 4 characters gives 420.
		assertEquals(420, Util.readBcdInt("x0420".getBytes(), 1, 4));
	}

	@Test
	public void byteOrder() {
		assertArrayEquals(new byte[] { 0x12, 0x34 }, Util.toBEShort(0x1234));
		assertArrayEquals(new byte[] { 0x34, 0x12 }, Util.toLEShort(0x1234));
		// A high bit in the first byte read makes the int negative; 0x81020304 is itself a
		// negative int literal.
		assertEquals(0x81020304, Util.readBeInt(new byte[] { 9, (byte) 0x81, 2, 3, 4 }, 1));
	}

	@Test
	public void paddedNumbersAndAmount() {
		assertEquals("007", Util.to(7, 3));
		assertEquals("0000000000042", Util.to(42L, 13));
		assertEquals("000000000123", Util.checkAmount12("123"));
		assertEquals("123456789012", Util.checkAmount12("123456789012"));
		// Null counts as zero.
		assertEquals("000000000000", Util.checkAmount12(null));
	}

	@Test
	public void amountTooLongOrNotDigits() {
		for (String s : new String[] { "1234567890123", "12a" }) {
			try {
				Util.checkAmount12(s);
				fail(s);
			} catch (RuntimeException e) {
			}
		}
	}

	@Test
	public void dateAndTime() {
		String before = new SimpleDateFormat("HHmmss").format(new Date());
		String time = Util.getTime();
		String after = new SimpleDateFormat("HHmmss").format(new Date());
		// The time is checked against clock reads taken just before and after, so a second ticking
		// over between the calls still passes.
		assertTrue(time, time.equals(before) || time.equals(after));
		String day = new SimpleDateFormat("yyMMdd").format(new Date());
		assertEquals(day, Util.getYYMMDD());
		// getDate is the MMdd tail of yyMMdd.
		assertEquals(day.substring(2), Util.getDate());
	}

	@Test
	public void xor() {
		byte[] bs = { 1, 2 };
		// xor returns a new array and leaves bs unchanged, which the xor2 check relies on: 1^5 is
		// 4 and 2^5 is 7.
		assertArrayEquals(new byte[] { 2, 1 }, Util.xor(bs, new byte[] { 3, 3 }));
		Util.xor2(bs, new byte[] { 5, 5 });
		assertArrayEquals(new byte[] { 4, 7 }, bs);
	}

	@Test
	public void xorLengthsDiffer() {
		try {
			Util.xor(new byte[1], new byte[2]);
			fail();
		} catch (RuntimeException e) {
		}
		try {
			Util.xor2(new byte[1], new byte[2]);
			fail();
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void bytesAsText() {
		byte[] bs = { 0x41, (byte) 0xE9 };
		// 0xE9 maps to é and back, one char per byte, as in ISO-8859-1.
		assertEquals("A\u00E9", Util.bytes2string(bs));
		assertArrayEquals(bs, Util.string2bytes("A\u00E9"));
		assertArrayEquals(new byte[] { 1, 0, 2 }, Util.trimEnd0(new byte[] { 1, 0, 2, 0, 0 }));
		// Only trailing zeros are removed; an all-zero array becomes empty.
		assertArrayEquals(new byte[0], Util.trimEnd0(new byte[2]));
	}

	@Test
	public void amountsForDisplay() {
		assertEquals("123.45", Util.toAmountFromFen("000000012345"));
		// "5" fen is 0.05, so short input still gets two decimals.
		assertEquals("0.05", Util.toAmountFromFen("5"));
		assertEquals("0.00", Util.toAmountFromFen("000"));
		// Here the input forms two 20-character entries, each ending in a 12-digit amount shown in
		// yuan (000000012345 as 123.45); the trailing "12345" adds no line.
		assertEquals("储蓄账户: 可用余额 人民币 C 123.45元\n积分账户: 可用余额 积分 D 1.00\n",
				Util.decodeBalancAmount("1002156C000000012345" + "9002999D000000000100" + "12345"));
	}
}

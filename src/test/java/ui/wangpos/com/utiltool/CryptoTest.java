/*
 * Checks the crypto helpers against fixed vectors: hex conversion, single and triple DES, three
 * MAC variants over the same message and key, and the PIN block. The DES test includes a round
 * trip in which PRE_MAK decrypts to MAK under MAIN_KEY and MAK encrypts back to PRE_MAK.
 */
package ui.wangpos.com.utiltool;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CryptoTest {
	// main's sample message and key
	static final byte[] S1 = HEXUitl.hexToBytes("0200202004C020C0981131000000015402100006376227594325183289D1703101000000180000003031303031373934383730343531303037383030303236313536C411E6435383EB852600000000000000001301000001000500");
	static final byte[] S1_KEY = HEXUitl.hexToBytes("40F813C137DC89F7321676516B529BEC");
	// the working key of Util.macTest under its main key, and its check value
	static final byte[] MAIN_KEY = HEXUitl.hexToBytes("31313131313131313131313131313131");
	static final byte[] PRE_MAK = HEXUitl.hexToBytes("B2678F923C7E656D");
	static final byte[] MAK = HEXUitl.hexToBytes("4F3732D0EAFB86B0");

	@Test
	public void hex() {
		assertArrayEquals(new byte[] { 0x1A, 0x2B }, HEXUitl.hexToBytes("1a2B"));
		assertEquals("1AFF00", HEXUitl.bytesToHex(new byte[] { 0x1A, (byte) 0xFF, 0x00 }));
	}

	@Test
	public void des() throws Exception {
		assertArrayEquals(MAK, DESUitl.des3decrypt(MAIN_KEY, PRE_MAK));
		// An 8-byte key sends autoEncrypt to plain DES, so both lines expect the same check value
		// from encrypting one zero block.
		assertTrue(HEXUitl.bytesToHex(DESUitl.encrypt(MAK, new byte[8])).startsWith("DB10D91C"));
		assertTrue(HEXUitl.bytesToHex(DESUitl.autoEncrypt(MAK, new byte[8])).startsWith("DB10D91C"));
		assertArrayEquals(PRE_MAK, DESUitl.autoEncrypt(MAIN_KEY, MAK));
		byte[] k1k2 = HEXUitl.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
		// This block is the PIN block from the pinBlock test, encrypted under a key whose halves
		// differ, so K1 K2 K1 really uses two keys.
		assertEquals("73D58B53E90EE11A", HEXUitl.bytesToHex(DESUitl.autoEncrypt(k1k2, HEXUitl.hexToBytes("06124231EF6F8966"))));
	}

	@Test
	public void yinlianMac() throws Exception {
		// yinlianMac returns the text of eight hex digits rather than raw bytes, hence new String.
		assertEquals("0D20B310", new String(Util.yinlianMac(S1, S1_KEY), "UTF8"));
	}

	/**
	 * Any exception passes, so this does not pin down which step rejects the 5-byte key.
	 */
	@Test(expected = Exception.class)
	public void macWithWrongKeyLength() throws Exception {
		Util.yinlianMac(S1, new byte[5]);
	}

	@Test
	public void yiTongMac() throws Exception {
		assertEquals("8F53AB54", new String(Util.yiTongMac(S1, S1_KEY), "UTF8"));
	}

	@Test
	public void tongLianMac() throws Exception {
		byte[] pres = HEXUitl.hexToBytes("1DFDBEBAD6D71A30D0F0F5D4809E38AF2D00827B614DDA310E87DBBF36E6B873B612F8CE58C8179FDDEA8C5C623E3505");
		// Bytes 16 to 31 of pres hold the encrypted working key; the main key has equal halves, so
		// its triple DES acts as single DES with that half.
		byte[] mak = DESUitl.des3decrypt(HEXUitl.hexToBytes("8CA64DE9C1B123A78CA64DE9C1B123A7"), Arrays.copyOfRange(pres, 16, 32));
		assertEquals("D121FB82CEE28EE84B65A92A7BD4D862", HEXUitl.bytesToHex(mak));
		// 124 bytes: the last block is short
		byte[] data = HEXUitl.hexToBytes("303230302038540010009001333030303030303030333734313132313531303732333138303031314B3230303033303032363430323130343832304445464137463541303446343343383745303946323835353137343834423538354441453233433538364545443531353644313141393636334433444137364143");
		// 124 bytes is 15 full blocks plus 4, so this covers how tongLianMac treats a short final
		// block; the expected MAC is 8 bytes.
		assertEquals("236B760A9FA6CAE3", HEXUitl.bytesToHex(Util.tongLianMac(data, mak)));
	}

	@Test
	public void pinBlock() throws Exception {
		byte[] block = HEXUitl.hexToBytes("06124231EF6F8966");
		assertArrayEquals(block, Util.pin2pan("123456", "4097667109076993"));
		// Track data after '=' or 'D' gives the same block as the bare PAN, so pin2pan ignores
		// whatever follows the separator.
		assertArrayEquals(block, Util.pin2pan("123456", "4097667109076993=25121010000"));
		assertArrayEquals(block, Util.pin2pan("123456", "4097667109076993D25121010000"));
		byte[] key = HEXUitl.hexToBytes("11111111111111111111111111111111");
		// The same key and PIN block that Example sends.
		assertEquals("A83CBD5089D14920", HEXUitl.bytesToHex(DESUitl.autoEncrypt(key, block)));
	}
}

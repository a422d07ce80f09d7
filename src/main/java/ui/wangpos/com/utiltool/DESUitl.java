/*
 * Wraps the JCE DES and DESede ciphers in ECB mode without padding, so every input must be a whole
 * number of 8-byte blocks or doFinal throws. autoEncrypt uses single DES for an 8-byte key. For
 * any other key it expands a two-key K1 K2 into K1 K2 K1 before running DESede.
 */
package ui.wangpos.com.utiltool;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DESUitl {
	private static byte[] des(String alg, int mode, byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(key, alg));
		return c.doFinal(data);
	}
	/**
	 * two-key triple DES: K1 K2 -> K1 K2 K1
	 */
	private static byte[] des3(int mode, byte[] key, byte[] data) throws Exception {
		// copyOf keeps K1 K2 in bytes 0 to 15 and zero-fills bytes 16 to 23, which the next line
		// fills with K1.
		byte[] k = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k, 16, 8);
		return des("DESede", mode, k, data);
	}
	public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
		return des("DES", Cipher.ENCRYPT_MODE, key, data);
	}
	/**
	 * 8-byte key: DES; 16-byte key: triple DES
	 */
	public static byte[] autoEncrypt(byte[] key, byte[] data) throws Exception {
		if (key.length == 8)
			return encrypt(key, data);
		return des3(Cipher.ENCRYPT_MODE, key, data);
	}
	public static byte[] des3decrypt(byte[] key, byte[] data) throws Exception {
		return des3(Cipher.DECRYPT_MODE, key, data);
	}
}

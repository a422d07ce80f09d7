// The library's example: an encrypted PIN block with its UnionPay MAC, sent to an acquirer host.
// Run from the build: java -cp target/classes example/Example.java HOST:PORT
import java.util.Arrays;

import ui.wangpos.com.utiltool.DESUitl;
import ui.wangpos.com.utiltool.HEXUitl;
import ui.wangpos.com.utiltool.Util;

public class Example {
	public static void main(String[] args) throws Exception {
		// Sixteen bytes, so autoEncrypt below takes the two-key triple DES path, here with K1 and
		// K2 equal.
		byte[] key = HEXUitl.hexToBytes("11111111111111111111111111111111");
		byte[] pinBlock = DESUitl.autoEncrypt(key, Util.pin2pan("123456", "4097667109076993"));
		byte[] mac = Util.yinlianMac(pinBlock, key);
		// The message is the encrypted block with the MAC appended; copyOf zero-fills the tail,
		// and arraycopy then overwrites it.
		byte[] send = Arrays.copyOf(pinBlock, pinBlock.length + mac.length);
		System.arraycopy(mac, 0, send, pinBlock.length, mac.length);
		// args[0] must be HOST:PORT; doNet adds the length frame and returns the reply without it.
		byte[] answer = Util.doNet(args[0], send);
		System.out.println("Answer: " + HEXUitl.bytesToHex(answer));
	}
}

/*
 * Collects static helpers for packing and formatting message fields, computing checksums and
 * exchanging a message over TCP. Integers become big- or little-endian bytes, packed BCD nibbles
 * or fixed-width digit strings, and the local date and time become fixed-width digits. pin2pan
 * uses toBCD and the private xor to build an 8-byte PIN block, and the three MAC methods fold data
 * into 8 bytes and encrypt it through DESUitl. doNet frames its payload with toBEShort. No state
 * is shared, so every method depends only on its arguments.
 */
package ui.wangpos.com.utiltool;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;

public class Util {
	/**
	 * to big-endian short
	 */
	public static byte[] toBEShort(int n) {
		// Keeps only the low 16 bits, so n = 0x1234 gives {0x12, 0x34} and any higher bits are
		// dropped.
		return new byte[] { (byte) (n >> 8), (byte) (n >> 0) };
	}
	/**
	 * to Little-Endian short
	 */
	public static byte[] toLEShort(int n) {
		return new byte[] { (byte) (n >> 0), (byte) (n >> 8) };
	}
	/**
	 * n = 11; len = 4 -> 0011
	 */
	public static byte[] toBCD(int n, int len) {
		// Rounds an odd len up to even so every byte holds two digits; adding 100000000 zero-pads
		// n to nine digits. For n = 11, len = 3: len becomes 4, "100000011" keeps "0011", giving
		// {0x00, 0x11}. A len above 9 makes substring throw.
		len += len & 1;
		String s = Integer.toString(100000000 + n);
		s = s.substring(s.length() - len);
		return toBCD(s);
	}
	public static int getIntFromBCD(byte[] bs,int pos,int len){
		// pos is a byte offset turned into a nibble index, and len counts digits; an even nibble
		// index is a high nibble. For {0x12, 0x34}, pos 0, len 3 the digits 1, 2, 3 give 123.
		// Nibbles are not checked, so an 0xF pad adds 15.
		pos=pos*2;
		int r=0;
		for(int i=pos;i<pos+len;i++)
		{
			r*=10;
			if((i&1)==0)
			{
				r+=(bs[i/2]>>4)&0xf;
			}
			else
				r+=(bs[i/2]>>0)&0xf;
			
		}
		return r;
	}
	public static byte[] toBCD(CharSequence s) {
		return toBCD(s, s.length());
	}

	public static byte[] toBCD(CharSequence s, int len) {
		// The output holds len digits rounded up to whole bytes, and characters past len are
		// ignored. Letters map through the 0xf mask, so 'A'..'F' and 'a'..'f' both give 10..15.
		byte[] rs = new byte[(len + 1) / 2];
		int slen = s.length();
		int v, i;
		char c;
		for (i = 0; i < slen; i++) {
			c = s.charAt(i);
			if (c >= '0' && c <= '9')
				v = c - '0';
			else
				v = (c - 'A' + 10) & 0xf;
			if (i < len) {
				if ((i & 1) == 0)
					rs[i / 2] |= (v << 4);
				else
					rs[i / 2] |= v;
			}
		}
		// pad the remaining nibbles with 0xF
		for (; i < rs.length * 2; i++) {
			if ((i & 1) == 0)
				rs[i / 2] |= 0xf0;
			else
				rs[i / 2] |= 0x000f;
		}
		return rs;
	}
	/**
	 * n = 11; len = 4 -> 0011
	 */
	public static String to(int n, int len) {
		// Uses the same nine-digit zero-pad trick as toBCD(int, int), so len must be at most 9.
		String t = Integer.toString(100000000 + n);
		return t.substring(t.length() - len);
	}
	public static String to(long n, int len) {
		// Fills from the right with the lowest len decimal digits, so to(2024L, 2) gives "24" and
		// any len works.
		char[] r = new char[len];
		while (--len >= 0) {
			r[len] = (char) ('0' + (n % 10));
			n /= 10;
		}
		return new String(r);
	}

    /**
     * @param format Y=year M=month D=day
     */
    private static String getDateStr(long time, String format) {
        // Each of Y, M, D, h, m, s must be followed by one digit giving its width, and any other
        // character is copied as is. A trailing letter makes charAt throw. Values keep only their
        // lowest digits, so year 2024 with "Y2" gives "24". Calendar.getInstance uses the default
        // time zone.
        StringBuilder sb = new StringBuilder();
        int len = format.length();
        char ch;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        for (int i = 0; i < len; i++) {
            ch = format.charAt(i);
            if (ch == 'Y') {
                int value = c.get(Calendar.YEAR);
                sb.append(to(value, format.charAt(++i) - '0'));
            } else if (ch == 'M') {
                // Calendar months are zero-based, so January is stored as 0 and needs the +1.
                int value = c.get(Calendar.MONTH) + 1;
                sb.append(to(value, format.charAt(++i) - '0'));
            } else if (ch == 'D') {
                int value = c.get(Calendar.DAY_OF_MONTH);
                sb.append(to(value, format.charAt(++i) - '0'));
            } else if (ch == 'h') {
                int value = c.get(Calendar.HOUR_OF_DAY);
                sb.append(to(value, format.charAt(++i) - '0'));
            } else if (ch == 'm') {
                int value = c.get(Calendar.MINUTE);
                sb.append(to(value, format.charAt(++i) - '0'));
            } else if (ch == 's') {
                int value = c.get(Calendar.SECOND);
                sb.append(to(value, format.charAt(++i) - '0'));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * @return the local system time
     */
    public static String getTime() {
        // Six digits, hhmmss, with the hour taken on a 24-hour clock.
        return getDateStr(System.currentTimeMillis(), "h2m2s2");
    }

    /**
     * @return the local system date
     */
    public static String getDate() {
        // Four digits, MMDD.
        return getDateStr(System.currentTimeMillis(), "M2D2");
    }

    /**
     * @return the local system date
     */
    public static String getYYMMDD() {
        // Six digits, YYMMDD, with only the last two digits of the year.
        return getDateStr(System.currentTimeMillis(), "Y2M2D2");
    }

	/**
	 * Returns a new array and leaves both inputs untouched. Arrays of different lengths throw a
	 * RuntimeException.
	 */
	public static byte[] xor(byte[] bs1, byte[] bs2) {
		if (bs1.length != bs2.length)
			throw new RuntimeException();
		int len = bs1.length;
		byte[] r = new byte[len];
		for (int i = 0; i < len; i++)
			r[i] = (byte) (bs1[i] ^ bs2[i]);
		return r;
	}
	/**
	 * Works in place, overwriting bs with bs XOR bs0.
	 */
	public static void xor2(byte[] bs, byte[] bs0) {
		if (bs.length != bs0.length)
			throw new RuntimeException();
		for (int i = 0, len = bs.length; i < len; i++)
			bs[i] ^= bs0[i];

	}
	/**
	 * Maps each byte to a char from 0 to 255. string2bytes keeps only the low 8 bits of each char,
	 * so a byte array survives the round trip.
	 */
	public static String bytes2string(byte[] bs) {
		char[] cs = new char[bs.length];
		for (int p = 0; p < bs.length; p++) {
			cs[p] = (char) (bs[p] & 0xff);
		}
		return new String(cs);
	}
	public static byte[] string2bytes(String s) {
		byte[] cs = new byte[s.length()];
		for (int p = 0; p < cs.length; p++) {
			cs[p] = (byte) s.charAt(p);
		}
		return cs;
	}
	/**
	 * XORs ps, starting at offset p, into bs in place, so ps needs at least p + bs.length bytes.
	 */
	private static void xor(byte[] bs, byte[] ps, int p) {
		for (int i = 0; i < bs.length; i++)
			bs[i] ^= ps[p + i];
	}
	/**
	 * Cuts track-style data at '=' or else at 'D', then keeps the 12 digits before the last one.
	 * For "4097667109076993" that is "766710907699", padded to "0000766710907699". PIN "123456"
	 * becomes "06123456FFFFFFFF", and the two are XORed byte by byte. Input shorter than 13
	 * characters makes substring throw.
	 */
	public static byte[] pin2pan(String pin, String id) {
		int i = id.indexOf('=');
		if(i>0){
			id = id.substring(0,i);
		}else{
			i = id.indexOf('D');
			if(i>0){
				id = id.substring(0,i);
			}
		}
		id = id.substring(id.length() - 13, id.length() - 1);
		id = "0000" + id;
		byte[] pan = toBCD(id);
		StringBuffer pb = new StringBuffer();
		// The PIN length is always written as two digits.
		if (pin.length() < 10)
			pb.append('0');
		pb.append(pin.length());
		pb.append(pin);
		while (pb.length() < 16)
			pb.append('F');
		byte[] pinBlock = toBCD(pb);
		xor(pinBlock, pan, 0);
		return pinBlock;
	}
	// 银联mac计算
	public static byte[] yinlianMac(byte[] data, byte[] mackey)
			throws Exception {
		try {
			// Folds the data cyclically into 8 bytes, with byte i going into slot i & 7, so a
			// short final group acts as if zero-padded. The 8 bytes become 16 hex characters. The
			// first 8 are encrypted with autoEncrypt and the full key, XORed with the last 8, and
			// then encrypted with single DES under the first 8 key bytes. The result is the first
			// 8 hex characters as bytes. Any failure is rethrown with only its message.
			byte[] ex = new byte[8];
			for (int i = 0; i < data.length; i++)
				ex[i & 0x07] ^= data[i];
			ex = HEXUitl.bytesToHex(ex).getBytes("UTF8");
			byte[] block = Arrays.copyOfRange(ex, 0, 8);
			byte[] rightHalf = Arrays.copyOfRange(ex, 8, 16);
			block = DESUitl.autoEncrypt(mackey, block);
			xor(block, rightHalf, 0);
			// Reassigns the local reference only, so the caller's key array keeps its full length.
			mackey = Arrays.copyOf(mackey, 8);
			block = DESUitl.encrypt(mackey, block);
			return HEXUitl.bytesToHex(block).substring(0, 8).getBytes("UTF8");
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	// 易通mac计算
	public static byte[] yiTongMac(byte[] data, byte[] mackey)
			throws Exception {
		try {
			// Follows the same steps as yinlianMac, except that the second encryption also uses
			// autoEncrypt with the full key.
			byte[] ex = new byte[8];
			for (int i = 0; i < data.length; i++)
				ex[i & 0x07] ^= data[i];
			ex = HEXUitl.bytesToHex(ex).getBytes("UTF8");
			byte[] block = Arrays.copyOfRange(ex, 0, 8);
			byte[] rightHalf = Arrays.copyOfRange(ex, 8, 16);
			block = DESUitl.autoEncrypt(mackey, block);
			xor(block, rightHalf, 0);
			block=DESUitl.autoEncrypt(mackey, block);
			return HEXUitl.bytesToHex(block).substring(0, 8).getBytes("UTF8");
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	// 通联mac计算
	public static byte[] tongLianMac(byte[] data, byte[] mackey)
			throws Exception {
		try {
			// Chains 8-byte chunks: each chunk is XORed into the running value, which is then
			// encrypted. A short last chunk counts as zero-padded, and empty data returns 8 zero
			// bytes unencrypted. Unlike the other two MACs it returns raw bytes, not hex.
			byte[] ex = new byte[8];
			for (int i = 0; i < data.length; i += 8) {
				for (int p = 0; p < 8; p++){
					if (i + p >= data.length)
						break;
					ex[p] ^= data[i + p];
				}
				ex = DESUitl.autoEncrypt(mackey, ex);
			}
			return ex;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
    public static byte[] doNet(String serv, byte[] send) throws Exception {
    	// prefix the message with its length as a big-endian short
    	byte[] framed = toBEShort(send.length);
		// Builds the frame as a 2-byte length followed by the payload.
		framed = Arrays.copyOf(framed, 2 + send.length);
		System.arraycopy(send, 0, framed, 2, send.length);
		System.out.println("AllSend:" + HEXUitl.bytesToHex(framed));
        System.out.println("SERV: " + serv);
        // serv must be "host:port"; without a colon, substring(0, -1) throws before any socket is
        // made.
        int colon = serv.indexOf(':');
        Socket soc = null;
        try{
	        soc = new Socket();
	        // Reads time out after 20 s, and connect() separately waits up to 40 s.
	        soc.setSoTimeout(20000);
	        soc.connect(new InetSocketAddress(serv.substring(0, colon),Integer.parseInt(serv.substring(colon+1))), 40000);
	        System.out.println("connect ok:" + serv);
	        soc.getOutputStream().write(framed);
	        DataInputStream dis = new DataInputStream(soc.getInputStream());
        	// Expects the same 2-byte length prefix on the reply. readFully blocks until that many
        	// bytes arrive, or throws if the stream ends first; finally closes the socket on every
        	// path.
        	short len = dis.readShort();
        	System.out.println("read data len:"+len);
        	byte[] rs = new byte[len];
        	dis.readFully(rs);
        	System.out.println("read data:"+HEXUitl.bytesToHex(rs));
        	return rs;
        }finally{
        	if(soc!=null)
        		soc.close();
        }
    }
    
    
	/**
	 * Decrypts a working key from bytes 16..32 of a sample response with des3decrypt, then prints
	 * the tongLianMac of a sample message.
	 */
	private static void tongLianMacTest() throws Exception {
		byte[] mainKey = HEXUitl.hexToBytes("8CA64DE9C1B123A78CA64DE9C1B123A7");
		byte[] pres = HEXUitl
				.hexToBytes("1DFDBEBAD6D71A30D0F0F5D4809E38AF2D00827B614DDA310E87DBBF36E6B873B612F8CE58C8179FDDEA8C5C623E3505");
		byte[] rdata = HEXUitl
				.hexToBytes("303230302038540010009001333030303030303030333734313132313531303732333138303031314B3230303033303032363430323130343832304445464137463541303446343343383745303946323835353137343834423538354441453233433538364545443531353644313141393636334433444137364143");
		byte[] mak = Arrays.copyOfRange(pres, 16, 32);
		System.out.println("PRE_MAK:" + HEXUitl.bytesToHex(mak));
		mak = DESUitl.des3decrypt(mainKey, mak);
		System.out.println("MAK:" + HEXUitl.bytesToHex(mak));
		byte[] mac = tongLianMac(rdata, mak);
		System.out.println(HEXUitl.bytesToHex(mac));
	}
	
	/**
	 * Same as tongLianMacTest, but takes the key from bytes 20..28 and uses yinlianMac.
	 */
	private static void macTest() throws Exception {
		byte[] mainKey = HEXUitl.hexToBytes("31313131313131313131313131313131");
		byte[] pres = HEXUitl
				.hexToBytes("E8A33D627A84428E14B9F65BBF63AA306539626BB2678F923C7E656D0000000000000000DB10D91C");
		byte[] rdata = HEXUitl
				.hexToBytes("0210603800C022C0881116622759432518328931000000012417212507200006376227594325183289D170310100000018000000303637373737373737303535353535353535353535353535353135361610000000000000000801000002");
		byte[] mak = Arrays.copyOfRange(pres, 20, 28);
		System.out.println("PRE_MAK:" + HEXUitl.bytesToHex(mak));
		mak = DESUitl.des3decrypt(mainKey, mak);
		System.out.println("MAK:" + HEXUitl.bytesToHex(mak));
		byte[] mac = yinlianMac(rdata, mak);
		System.out.println(HEXUitl.bytesToHex(mac));
	}
	private static void macTest2() throws Exception {
		byte[] key = HEXUitl.hexToBytes("1111111111111111");
		byte[] data = HEXUitl
				.hexToBytes("1111111111111111");
		byte[] mac = yinlianMac(data, key);
		System.out.println(new String(mac));
		String r = HEXUitl.bytesToHex(mac);
		System.out.println(r);
	}

	/**
	 * Builds a PIN block with pin2pan and encrypts it with autoEncrypt.
	 */
	private static void testPin() throws Exception {
		String pin = "123456";
		String card = "4097667109076993";
		byte[] key = HEXUitl.hexToBytes("11111111111111111111111111111111");
		byte[] rs = pin2pan(pin, card);
		rs = DESUitl.autoEncrypt(key, rs);

		System.out.println(HEXUitl.bytesToHex(rs));
	}
    public static byte[] trimEnd0(byte[] bs){
        // Drops trailing zero bytes; an all-zero array gives an empty one.
        int p=bs.length;
        while(p>0 && bs[p-1]==0) p--;
        return Arrays.copyOf(bs, p);
    }

    public static String toAmountFromFen(String s) {
        // Strips leading zeros, left-pads to at least three digits, and puts a point before the
        // last two. "000000001234" gives "12.34", "5" gives "0.05", and all zeros give "0.00".
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) != '0')
                break;
            i++;
        }
        s = s.substring(i);
        while (s.length() < 3)
            s = "0" + s;
        int len = s.length();
        return s.substring(0, len - 2) + "." + s.substring(len - 2);
    }

    public static String decodeBalancAmount(String s) {
        StringBuilder sb= new StringBuilder();
        // Reads 20-character records, and a shorter tail ends the loop. Each record has a
        // 2-character account code, a 2-character amount code, a 3-character currency code, 1
        // character copied as is, and a 12-digit amount. Codes that are not listed add no label,
        // and each record ends with a newline.
        for(int i=0; i<s.length(); i+=20){
            int need = s.length() - i;
            if(need > 20)
                need = 20;
            if(need != 20)
                break;
            String end = "";
            String sub = s.substring(i, i+need);
            String t = sub.substring(0,2);
            if("10".equals(t)){
                sb.append("储蓄账户:");
            }else if("20".equals(t)){
                sb.append("支票账户:");
            }else if("30".equals(t)){
                sb.append("信用卡账户:");
            }else if("90".equals(t)){
                sb.append("积分账户:");
            }
            t = sub.substring(2,4);
            if("02".equals(t)){
                sb.append(" 可用余额 ");
            }
            t = sub.substring(4,7);
            if("156".equals(t)){
                sb.append("人民币 ");
                end = "元";
            }else if("999".equals(t)){
                sb.append("积分 ");
            }
            t = sub.substring(7,8);
            sb.append(t);
            sb.append(" ");
            t = sub.substring(8,20);
            sb.append(toAmountFromFen(t));
            sb.append(end);
            sb.append("\n");
        }
        return sb.toString();
    }

    public static String checkAmount12(String s) {
        // Null is treated as empty and so gives twelve zeros. Otherwise only digit strings of at
        // most 12 characters pass, left-padded, so "500" gives "000000000500".
        if(s==null)
            s="";
        if(s.length()>12)
            throw new RuntimeException("Amount length too long:"+s.length());
        for(int i=0;i<s.length();i++){
            char c = s.charAt(i);
            if(c<'0' || c>'9')
                throw new RuntimeException("Amount format err");
        }
        if(s.length()==12)
            return s;
        return  "000000000000000000000000000000000".substring(0, 12-s.length()).concat(s);
    }

    public static int readBeInt(byte[] bs, int pos) {
        // Reads four bytes big-endian from pos, so pos + 4 must not exceed the array length.
        int r = 0;
        r |= (bs[pos++]&0xff)<<24;
        r |= (bs[pos++]&0xff)<<16;
        r |= (bs[pos++]&0xff)<< 8;
        r |= (bs[pos++]&0xff)<< 0;
        return r;
    }
    
    public static int readBcdInt(byte[] bs,int pos,int len) {
        // Reads len ASCII digit bytes, not packed nibbles: {'1', '2'} gives 12.
        int r = 0;
        for(int i=0;i<len;i++){
            r*=10;
            r+=bs[pos+i]-'0';
        }
        return r;
    }

	public static void main(String[] args) throws Exception {
		// Prints the yinlianMac of a sample message under a sample key, then prints a hex-decoded
		// string.
		String s1 = "0200202004C020C0981131000000015402100006376227594325183289D1703101000000180000003031303031373934383730343531303037383030303236313536C411E6435383EB852600000000000000001301000001000500";
		byte[] key = HEXUitl.hexToBytes("40F813C137DC89F7321676516B529BEC");
		byte[] ds = HEXUitl.hexToBytes(s1);
		System.out.println(HEXUitl.bytesToHex(yinlianMac(ds, key)));
		
		System.out.println(new String(HEXUitl.hexToBytes("3846353341423534")));
	} 
}

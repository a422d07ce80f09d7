/*
 * Checks doNet's framing with a one-shot loopback server on its own thread. The request must gain
 * a 2-byte big-endian length, and the reply must lose its own. A port with nothing listening must
 * make doNet throw.
 */
package ui.wangpos.com.utiltool;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class DoNetTest {
	@Test
	public void exchangesFramedMessage() throws Exception {
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// A one-slot array lets the lambda hand back what it read, since captured locals must be
		// effectively final.
		final byte[][] got = new byte[1][];
		Thread host = new Thread(() -> {
			try (Socket soc = ss.accept()) {
				DataInputStream dis = new DataInputStream(soc.getInputStream());
				got[0] = new byte[4];
				// readFully blocks until exactly 4 bytes arrive: the 2-byte length plus the 2-byte
				// payload.
				dis.readFully(got[0]);
				OutputStream os = soc.getOutputStream();
				os.write(new byte[] { 0, 3, 'a', 'c', 'k' });
				os.flush();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		host.start();
		byte[] answer = Util.doNet("localhost:" + ss.getLocalPort(), new byte[] { 7, 8 });
		// The join comes before the asserts, so got[0] has been written and is visible to this
		// thread.
		host.join();
		ss.close();
		assertArrayEquals(new byte[] { 0, 2, 7, 8 }, got[0]);
		assertEquals("ack", new String(answer, "UTF8"));
	}

	@Test(expected = Exception.class)
	public void nothingListening() throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = ss.getLocalPort();
		ss.close();
		Util.doNet("localhost:" + port, new byte[] { 1 });
	}
}

// Stand-in for the acquirer host that Util.doNet talks to; not a real host.
// It listens on 127.0.0.1 at the port given, prints each message it receives
// (framed by a 2-byte big-endian length) and sends the message back, framed the same way.
// Run: java stubs/HostStub.java PORT (stop it with Ctrl-C)
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HostStub {
	public static void main(String[] args) throws Exception {
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("HostStub listening on " + ss.getLocalSocketAddress());
		while (true) {
			try (Socket soc = ss.accept()) {
				DataInputStream dis = new DataInputStream(soc.getInputStream());
				byte[] msg = new byte[dis.readUnsignedShort()];
				dis.readFully(msg);
				StringBuilder sb = new StringBuilder();
				for (byte b : msg)
					sb.append(String.format("%02X", b));
				System.out.println("received " + msg.length + " bytes: " + sb);
				DataOutputStream dos = new DataOutputStream(soc.getOutputStream());
				dos.writeShort(msg.length);
				dos.write(msg);
				dos.flush();
			} catch (IOException e) {
				System.out.println("connection failed: " + e);
			}
		}
	}
}

// Stand-in for one media unit, the app's other end (a device, not rebuilt here). Run as a single
// source file: java Unit.java MODEL NAME FWNAME FWDATE CPUID on|off
// It speaks the units' protocol as commservice and UnitObj do, on UDP 23456: it answers a ping
// (command 1) with 0x1004 and its identity, a key (command 4) and a rename (command 0x0A) with
// the 0x1001 acknowledgement, each to the packet's source; it keeps a new name for later pings.
// It prints what it took when the packet arrives. Like a unit on Wi-Fi it answers after a few
// milliseconds, not at once: the app closes its broadcast socket and binds the port again before
// it listens for the answers.
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

public class Unit {
	static final int PORT = 23456;
	static final int REPLY_DELAY_MS = 50;

	public static void main(String[] args) throws Exception {
		String model = args[0], fwName = args[2], cpuId = args[4];
		String name = args[1];
		int fwDate = Integer.parseInt(args[3]);
		boolean on = args[5].equals("on");
		try (DatagramSocket socket = new DatagramSocket(PORT)) {
			System.out.println("listening: " + name);
			byte[] buf = new byte[512];
			while (true) {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				socket.receive(in);
				int n = in.getLength();
				// well formed: start byte, version 0, length = 4 + content length, end byte
				if (n < 12 || buf[0] != 0x55 || buf[1] != 0)
					continue;
				int len = u16(buf, 5), cmd = u16(buf, 7), clen = u16(buf, 9);
				if (len != 4 + clen || len + 8 > n || (buf[len + 7] & 0xFF) != 0xAA)
					continue;
				byte[] reply;
				String took;
				if (cmd == 1) {
					took = "ping from " + in.getAddress().getHostAddress();
					byte[] c = new byte[90];
					put(c, 0, model, 16);
					put(c, 16, name, 32);
					put(c, 48, fwName, 20);
					c[68] = (byte) fwDate;
					c[69] = (byte) (fwDate >> 8);
					put(c, 70, cpuId, 16);
					c[86] = (byte) (on ? 1 : 0);
					reply = packet(0x1004, c);
				} else if (cmd == 4 && clen == 4 && (buf[11] & 0xFF) == 0xD8 && (buf[12] & 0xFF) == 0x2A
						&& (buf[13] & 0xFF) + (buf[14] & 0xFF) == 0xFF) {
					took = String.format("key 0x%02X", buf[13] & 0xFF);
					reply = packet(0x1001, new byte[] { 4, 0 });
				} else if (cmd == 0x0A && clen == 32) {
					int end = 0;
					while (end < 32 && buf[11 + end] != 0)
						end++;
					name = new String(buf, 11, end, StandardCharsets.UTF_8);
					took = "rename " + name;
					reply = packet(0x1001, new byte[] { 0x0A, 0 });
				} else
					continue;
				System.out.println(took);
				System.out.flush();
				Thread.sleep(REPLY_DELAY_MS);
				socket.send(new DatagramPacket(reply, reply.length, in.getAddress(), in.getPort()));
			}
		}
	}

	static int u16(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
	}

	static void put(byte[] c, int at, String text, int width) {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(t, 0, c, at, Math.min(t.length, width));
	}

	/** Header as the app reads it: 55 00, destination 0, request type 0, then length, ID, content. */
	static byte[] packet(int cmd, byte[] content) {
		byte[] p = new byte[content.length + 12];
		p[0] = 0x55;
		int len = 4 + content.length;
		p[5] = (byte) len;
		p[6] = (byte) (len >> 8);
		p[7] = (byte) cmd;
		p[8] = (byte) (cmd >> 8);
		p[9] = (byte) content.length;
		p[10] = (byte) (content.length >> 8);
		System.arraycopy(content, 0, p, 11, content.length);
		p[p.length - 1] = (byte) 0xAA;
		return p;
	}
}

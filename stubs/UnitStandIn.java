/*
 * A stand-in for the ground and air units, the devices that this library drives: not their own
 * software, only enough of them to run the library against. Start it with
 *     java stubs/UnitStandIn.java CONFIG_PORT SERIAL_PORT
 * Config port: answers each config frame (../shared/DESIGN.md) from the state it holds per side.
 * Serial port: echoes the bytes it gets. Both listen on the loopback address only.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UnitStandIn {

	private static final int CMD_BindDl = 17;
	private static final int CMD_Connect = 81;
	private static final int CMD_Close = 83;
	/** The setters; each stores under its getter's code, one less. */
	private static final Set<Integer> SETTERS = Set.of (4, 6, 20, 22, 24, 26, 33, 35);
	/** Reset (7, 8), reboot or apply AP (9, 10), repair (11), apply DL (27), login (28), firmware (37, 38). */
	private static final Set<Integer> ACTIONS = Set.of (7, 8, 9, 10, 11, 27, 28, 37, 38, CMD_Connect, CMD_Close);

	/** State per side: [0] air, [1] ground, by the code of the command that reads it. */
	@SuppressWarnings ("unchecked")
	private final Map<Integer, Object>[] state = new Map[] { defaults (false), defaults (true) };
	private boolean airConnected = false;

	private static Map<Integer, Object> defaults (boolean ground) {
		String side = ground ? "Ground" : "Air";
		Map<Integer, Object> values = new HashMap<> ();
		values.put (3, "VF-" + side);		// AP SSID
		values.put (5, "12345678");		// AP password
		values.put (12, "VF " + side);		// model
		values.put (13, side.charAt (0) + "0001");	// SN
		values.put (14, "DLHW 1.0");
		values.put (15, "DLSW 1.0");
		values.put (16, 1185);			// battery, hundredths of a volt
		values.put (18, -60);			// DL RSSI
		values.put (19, 1);			// DL channel
		values.put (21, 17);			// DL power
		values.put (23, 1);			// video resolution
		values.put (25, 30);			// video rate
		values.put (29, "HW 1.0");
		values.put (30, "SW 1.0");
		values.put (31, "5,20,17");		// DL radio status: mcs, snr, power
		values.put (32, 0);			// country code
		values.put (34, 10);			// DL SQ threshold
		values.put (36, 6);			// the channel a scan finds
		return values;
	}

	/** The answer to one config payload: the same isGround and cmd, a param and data. */
	public synchronized byte[] answer (byte[] payload) {
		ByteBuffer in = ByteBuffer.wrap (payload);
		int isGround = in.get (), cmd = in.get (), param = in.getInt ();
		String data = new String (payload, 6, payload.length - 6, StandardCharsets.UTF_8);
		Map<Integer, Object> values = state[isGround == 0 ? 0 : 1];
		Object value = ACTIONS.contains (cmd) || SETTERS.contains (cmd) ? 1 : values.getOrDefault (cmd, 0);
		if (SETTERS.contains (cmd)) {
			Object stored = values.get (cmd - 1) instanceof String ? data : (Object) param;
			for (Map<Integer, Object> side : state) {
				// DL power is the link's: set through the ground, it reads the same on both sides.
				if (side == values || cmd == 22) {
					side.put (cmd - 1, stored);
				}
			}
		} else if (cmd == 7 || cmd == 8) {
			state[isGround == 0 ? 0 : 1] = defaults (isGround != 0);
		} else if (cmd == CMD_BindDl) {
			value = airConnected ? 1 : 0;
		} else if ((cmd == CMD_Connect || cmd == CMD_Close) && isGround == 0) {
			airConnected = cmd == CMD_Connect;
		}
		byte[] text = value instanceof String ? ((String) value).getBytes (StandardCharsets.UTF_8) : new byte[0];
		return ByteBuffer.allocate (6 + text.length).put ((byte) isGround).put ((byte) cmd)
				.putInt (value instanceof Integer ? (Integer) value : 1).put (text).array ();
	}

	/** A frame: 1 byte channel, 4 bytes big-endian length, the payload. */
	public static byte[] frame (int channel, byte[] payload) {
		return ByteBuffer.allocate (5 + payload.length).put ((byte) channel).putInt (payload.length).put (payload).array ();
	}

	/** Listens on both ports (0: any free one) and returns the ports taken. */
	public int[] start (int configPort, int serialPort) throws IOException {
		ServerSocket config = new ServerSocket (configPort, 50, InetAddress.getLoopbackAddress ());
		ServerSocket serial = new ServerSocket (serialPort, 50, InetAddress.getLoopbackAddress ());
		accept (config, true);
		accept (serial, false);
		return new int[] { config.getLocalPort (), serial.getLocalPort () };
	}

	private void accept (ServerSocket server, boolean isConfig) {
		daemon (() -> {
			while (true) {
				Socket socket = server.accept ();
				daemon (() -> {
					try (socket) {
						if (isConfig) {
							serveConfig (socket.getInputStream (), socket.getOutputStream ());
						} else {
							socket.getInputStream ().transferTo (socket.getOutputStream ());
						}
					}
				});
			}
		});
	}

	private void serveConfig (InputStream input, OutputStream output) throws IOException {
		DataInputStream in = new DataInputStream (input);
		DataOutputStream out = new DataOutputStream (output);
		while (true) {
			int channel = in.readByte ();
			byte[] payload = new byte[in.readInt ()];
			in.readFully (payload);
			if (channel == 0 && payload.length >= 6) {
				out.write (frame (0, answer (payload)));
			}
		}
	}

	private interface Job {
		void run () throws IOException;
	}

	private static void daemon (Job job) {
		Thread thread = new Thread (() -> {
			try {
				job.run ();
			} catch (IOException e) {
				// The peer went away: this connection ends.
			}
		});
		thread.setDaemon (true);
		thread.start ();
	}

	public static void main (String[] args) throws Exception {
		int[] ports = new UnitStandIn ().start (Integer.parseInt (args[0]), Integer.parseInt (args[1]));
		System.out.println ("Unit stand-in: config port " + ports[0] + ", serial port " + ports[1]);
		Thread.currentThread ().join ();
	}
}

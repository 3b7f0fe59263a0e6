package com.bravatix.vflibrary.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravatix.vflibrary.Recorder;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UnitStandIn;

@RunWith (RobolectricTestRunner.class)
public class VFSerialTest {

	private static int serialPort;
	private final Recorder recorder = new Recorder ();
	private VFSerial serial;

	@BeforeClass
	public static void startUnit () throws Exception {
		// Index 1 of start's result is the echoing serial port.
		serialPort = new UnitStandIn ().start (0, 0)[1];
	}

	@Before
	public void listen () {
		serial = VFSerial.defaultSerial ();
		serial.setSerialListener (recorder.listener (VFSerialListener.class));
	}

	@Test
	public void sendsAndReceivesTheEcho () throws Exception {
		serial.TryConnect ("127.0.0.1", serialPort, 3000);
		recorder.expect ("didSerialConnect");
		assertTrue (serial.IsConnected ());

		assertTrue (serial.SendString ("hi"));
		recorder.expect ("didSerialSend 0x68 0x69", "didSerialReceive 0x68 0x69");
		// 0x80 prints as 0x80, so bytes are rendered as unsigned, not sign-extended.
		assertTrue (serial.SendBytes (new byte[] { 0, (byte) 0x80 }));
		recorder.expect ("didSerialSend 0x0 0x80", "didSerialReceive 0x0 0x80");
		// The space-separated 0x values are parsed to the bytes 5 and 255 before sending.
		assertTrue (serial.SendHexString ("0x5 0xff"));
		recorder.expect ("didSerialSend 0x5 0xff", "didSerialReceive 0x5 0xff");

		serial.Disconnect ();
		recorder.expect ("didSerialDisconnect");
		assertFalse (serial.IsConnected ());
	}

	@Test
	public void failsWithoutAUnit () throws Exception {
		int closedPort;
		// Closing the socket frees its port, so a connect to it finds no listener.
		try (ServerSocket socket = new ServerSocket (0)) {
			closedPort = socket.getLocalPort ();
		}
		serial.TryConnect ("127.0.0.1", closedPort, 1000);
		recorder.expect ("didSerialConnectFailed");
		// With no link, sending returns false.
		assertFalse (serial.SendString ("hi"));
	}

	@Test
	public void codecsRoundTrip () {
		byte[] bytes = { 0, 5, 0x7f, (byte) 0x80, (byte) 0xff };
		// Each byte becomes 0x followed by unpadded lowercase hex, joined by single spaces, and
		// parsing that text gives back the same bytes.
		assertEquals ("0x0 0x5 0x7f 0x80 0xff", VFSerial.HexStringFromBytes (bytes));
		assertArrayEquals (bytes, VFSerial.BytesFromHexString (VFSerial.HexStringFromBytes (bytes)));
		// Empty input maps to empty output in both directions.
		assertArrayEquals (new byte[0], VFSerial.BytesFromHexString (""));
		assertEquals ("", VFSerial.HexStringFromBytes (new byte[0]));
		// Text with non-ASCII characters survives the round trip through bytes.
		assertEquals ("h\u00e9 \u2713", VFSerial.StringFromBytes (VFSerial.BytesFromString ("h\u00e9 \u2713")));
	}
}

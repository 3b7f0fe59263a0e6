/*
 * Wraps one native serial handle, made by init in USB or non-USB mode and freed by dealloc when
 * the object is finalized. defaultSerial lazily creates a shared instance whose mode follows
 * VFUSBManager's isUSBAvailable at that moment, and reconstructDeafultSerial rebuilds it when that
 * answer changes. The public connect, state and send methods pass the handle to native methods,
 * the private did* methods relay events to the single listener, and static helpers convert between
 * strings, UTF-8 bytes and hex text.
 */
package com.bravatix.vflibrary.serial;

import com.bravatix.vflibrary.usb.VFUSBManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Scanner;

public class VFSerial {

	/**
	 * Shared instance; it is not created until defaultSerial or reconstructDeafultSerial is first
	 * called.
	 */
	private static VFSerial _instance = null;

	private static final String TAG = "VFSerial";

	private VFSerialListener _serialListener = null;

	private boolean _usesUSB;
	/**
	 * Native handle from init; each native method takes it as its first argument.
	 */
	private long _pserial = 0;

	public static VFSerial defaultSerial () {
		if (_instance == null) {
			// The mode is fixed here, so a later change in USB availability does not affect this
			// instance.
			_instance = new VFSerial (VFUSBManager.defaultManager ().isUSBAvailable ());
		}
		return _instance;
	}

	public static VFSerial reconstructDeafultSerial () {
		boolean usesUSB = VFUSBManager.defaultManager ().isUSBAvailable ();
		// Replaces the instance only when USB availability differs. The old one is disconnected;
		// its native handle is freed only when that object is finalized.
		if (_instance == null || _instance.usesUSB () != usesUSB) {
			if (_instance != null) {
				_instance.Disconnect ();
			}
			_instance = new VFSerial (usesUSB);
		}
		return _instance;
	}

	public VFSerial (boolean usesUSB) {
		_usesUSB = usesUSB;
		_pserial = init (_usesUSB);
	}

	public boolean usesUSB () { return _usesUSB; }

	@Override
	protected void finalize () throws Throwable {
		dealloc (_pserial);
		super.finalize ();
	}

	/**
	 * Each did* method drops the event when no listener is set.
	 */
	private void didConnect (boolean isConnected) {
		if (_serialListener != null) {
			if (isConnected) {
				_serialListener.didSerialConnect ();
			} else {
				_serialListener.didSerialConnectFailed ();
			}
		}
	}

	private void didSend (byte[] data) {
		if (_serialListener != null) {
			_serialListener.didSerialSend (data);
		}
	}

	private void didRecv (byte[] data) {
		if (_serialListener != null) {
			_serialListener.didSerialReceive (data);
		}
	}

	/**
	 * isClosed is not read: any close event maps to didSerialDisconnect.
	 */
	private void didClose (boolean isClosed) {
		if (_serialListener != null) {
			_serialListener.didSerialDisconnect ();
		}
	}

	public void setSerialListener (VFSerialListener serialListener) {
		_serialListener = serialListener;
	}

	public boolean IsConnected () { return connected (_pserial); }

	/**
	 * Returns nothing; IsConnected reports the native state afterwards.
	 */
	public void TryConnect (String hostname, int port, int timeout) { connect (_pserial, hostname, port, timeout); }

	public void Disconnect () { close (_pserial); }

	public boolean SendBytes (byte[] bytes) { return send (_pserial, bytes); }

	public boolean SendString (String text) { return send (_pserial, BytesFromString (text)); }

	/**
	 * Text must use the 0x-prefixed form; a token that is not hex makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public boolean SendHexString (String text) { return send (_pserial, BytesFromHexString (text)); }

	public static byte[] BytesFromString (String text) {
		return text.getBytes (Charset.forName ("UTF-8"));
	}

	public static String StringFromBytes (byte[] bytes) {
		return new String (bytes, Charset.forName ("UTF-8"));
	}

	/**
	 * Reads what HexStringFromBytes writes: each token follows "0x" and is read in radix 16 as an
	 * unsigned byte, so "0x5 0xff" gives {5, -1}. Empty text gives an empty array.
	 */
	public static byte[] BytesFromHexString (String text) {
		Scanner scanner = new Scanner (text);
		scanner.useDelimiter ("\\s*0x");
		ArrayList<Byte> arrayList = new ArrayList<Byte> ();
		while (scanner.hasNext ()) {
			// Only the low 8 bits are kept, so "0x1ff" parses to 511 and stores -1.
			arrayList.add ((byte) Integer.parseInt (scanner.next (), 16));
		}
		scanner.close ();
		// Unboxes the collected values into a primitive array of the same length.
		byte[] bytes = new byte[arrayList.size ()];
		for (int i = 0; i < arrayList.size (); ++i) {
			bytes[i] = arrayList.get (i);
		}
		return bytes;
	}
	public static String HexStringFromBytes (byte[] bytes) {
		StringBuilder stringBuilder = new StringBuilder ();
		for (byte _byte : bytes) {
			// %x prints a negative byte as unsigned, so -1 gives "0xff" and the pair {5, -1} gives
			// "0x5 0xff".
			stringBuilder.append (String.format ("0x%x ", _byte));
		}
		if (stringBuilder.length () > 0) {
			// Drops the trailing space; an empty array gives an empty string.
			stringBuilder.deleteCharAt (stringBuilder.length () - 1);
		}
		return stringBuilder.toString ();
	}

	private native long init (boolean usesUSB);
	private native void dealloc (long pserial);
	private native void connect (long pserial, String hostname, int port, int timeout);
	private native boolean connected (long pserial);
	private native void close (long pserial);
	private native boolean send (long pserial, byte[] bytes);

	static {
		// Loads the native library when the class initializes, before any native method can run.
		System.loadLibrary ("vfserial");
	}
}

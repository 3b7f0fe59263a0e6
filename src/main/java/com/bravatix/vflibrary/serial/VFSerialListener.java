/*
 * Callbacks that VFSerial's did* methods invoke for connect, connect failure, disconnect, send and
 * receive.
 */
package com.bravatix.vflibrary.serial;

public interface VFSerialListener {

	public void didSerialConnect ();

	public void didSerialConnectFailed ();

    public void didSerialDisconnect ();

	public void didSerialSend (byte[] data);

	public void didSerialReceive (byte[] data);
}

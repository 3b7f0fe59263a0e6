package com.bravatix.vflibrary.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.bravatix.vflibrary.Recorder;
import com.bravatix.vflibrary.config.VFConfig;
import com.bravatix.vflibrary.config.VFConfigListener;
import com.bravatix.vflibrary.serial.VFSerial;
import com.bravatix.vflibrary.serial.VFSerialListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UnitStandIn;

@RunWith (RobolectricTestRunner.class)
public class VFUSBManagerTest {

	private static final String PERMISSION = "com.bravatix.usb.USB_PERMISSION";
	private final Recorder recorder = new Recorder ();
	private final UnitStandIn unit = new UnitStandIn ();
	/** How much of the accessory's file has been read or written by the test. */
	private int seen = 0;

	private Activity plugIn (String model) {
		UsbAccessory accessory = new UsbAccessory ("Bravatix, Inc.", model, "", "1.0", "", "1");
		Activity activity = Robolectric.buildActivity (Activity.class).setup ().get ();
		UsbManager usbManager = (UsbManager) activity.getSystemService (Context.USB_SERVICE);
		shadowOf (usbManager).setAttachedUsbAccessory (accessory);
		return activity;
	}

	/** The user grants each permission request: the system answers it with the permission
	 * broadcast, here from another thread while initUSB waits on the main one. If no answer gets
	 * through within 5 s, the receiver is handed a denial directly, so that the test ends. */
	private void grantWhileAsked (Activity activity, VFUSBManager manager) {
		Intent granted = new Intent (PERMISSION).putExtra (UsbManager.EXTRA_PERMISSION_GRANTED, true);
		new Thread (() -> {
			try {
				for (int i = 0; i < 100 && !manager.isUSBAvailable (); ++i) {
					activity.sendBroadcast (granted);
					Thread.sleep (50);
				}
			} catch (InterruptedException e) {
				return;
			}
			if (!manager.isUSBAvailable ()) {
				for (BroadcastReceiver receiver : shadowOf (activity.getApplication ()).getReceiversForIntent (granted)) {
					receiver.onReceive (activity, new Intent (PERMISSION));
				}
			}
		}).start ();
	}

	/** Reads the frames that the library wrote to the accessory, and appends the unit's answers:
	 * the stand-in's for config frames, an echo for serial ones. Returns what was written. */
	private byte[] unitAnswers () throws Exception {
		File file = RuntimeEnvironment.getTempDirectory ().createIfNotExists ("usb-accessory").resolve ("usb-accessory-file").toFile ();
		byte[] all = Files.readAllBytes (file.toPath ());
		ByteBuffer written = ByteBuffer.wrap (all, seen, all.length - seen);
		ByteArrayOutputStream answers = new ByteArrayOutputStream ();
		while (written.hasRemaining ()) {
			int channel = written.get ();
			byte[] payload = new byte[written.getInt ()];
			written.get (payload);
			answers.write (UnitStandIn.frame (channel, channel == 0 ? unit.answer (payload) : payload));
		}
		try (FileOutputStream out = new FileOutputStream (file, true)) {
			out.write (answers.toByteArray ());
		}
		byte[] news = Arrays.copyOfRange (all, seen, all.length);
		seen = all.length + answers.size ();
		return news;
	}

	@Test
	public void configAndSerialRunOverTheAccessory () throws Exception {
		VFUSBManager manager = VFUSBManager.defaultManager ();
		Activity activity = plugIn ("VTS Ground");
		grantWhileAsked (activity, manager);
		assertTrue (manager.initUSB (activity));
		assertTrue (manager.isUSBAvailable ());
		VFConfig config = VFConfig.reconstructDeafultConfig ();
		VFSerial serial = VFSerial.reconstructDeafultSerial ();
		assertTrue (config.usesUSB ());
		assertTrue (serial.usesUSB ());

		config.setConfigListener (recorder.listener (VFConfigListener.class));
		config.TryConnectGround (3);
		unitAnswers ();
		recorder.expect ("didGroundConnect");
		config.GetApSSID ();
		unitAnswers ();
		recorder.expect ("didGetApSSID VF-Ground");

		serial.setSerialListener (recorder.listener (VFSerialListener.class));
		serial.TryConnect (null, 0, 0);
		recorder.expect ("didSerialConnect");
		assertTrue (serial.SendString ("hi"));
		assertArrayEquals (UnitStandIn.frame (1, "hi".getBytes ()), unitAnswers ());
		recorder.expect ("didSerialSend 0x68 0x69", "didSerialReceive 0x68 0x69");
		// More than the accessory reader's 16 KiB buffer arrives at once, and is one frame again.
		byte[] large = new byte[20000];
		serial.SendBytes (large);
		unitAnswers ();
		String hex = VFSerial.HexStringFromBytes (large);
		recorder.expect ("didSerialSend " + hex, "didSerialReceive " + hex);

		// The accessory goes: its descriptor closes under the reader, and both clients hear of it.
		Field descriptor = VFUSBManager.class.getDeclaredField ("_usbFileDescriptor");
		descriptor.setAccessible (true);
		((ParcelFileDescriptor) descriptor.get (manager)).close ();
		recorder.expect ("didGroundDisconnect", "didSerialDisconnect");
		assertFalse (manager.isUSBAvailable ());
	}

	@Test
	public void anotherAccessoryIsIgnored () {
		VFUSBManager manager = new VFUSBManager ();
		manager.initUSB (plugIn ("Other"));
		assertFalse (manager.isUSBAvailable ());
	}
}

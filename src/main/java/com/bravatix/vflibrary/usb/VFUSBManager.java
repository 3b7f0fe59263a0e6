/*
 * Links one Android USB accessory, matched by manufacturer and model, to a native manager handle.
 * initUSB registers a permission receiver on its own handler thread, takes the accessory from the
 * activity's intent or by enumeration, creates the native handle and, once permission is granted,
 * calls onUSBConnected; the receiver is unregistered before it returns. openAccessory wraps the
 * accessory's file descriptor in streams and starts a thread running run, which polls for input
 * and passes it to onUSBReceive until closeAccessory nulls the input stream. The USB is reported
 * available only while the output stream is open.
 */
package com.bravatix.vflibrary.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class VFUSBManager implements Runnable {

	private final static String TAG = "VFUSBManager";

	private static VFUSBManager	_instance = null;

	private UsbManager _usbManager = null;
	private PendingIntent _permissionIntent = null;

	private static final String ACTION_USB_PERMISSION = "com.bravatix.usb.USB_PERMISSION";
	/**
	 * requestPermission sets the first flag and waits; the receiver clears it and stores the grant
	 * in the second. Both are volatile so the waiting thread sees writes made on the receiver
	 * thread.
	 */
	private volatile boolean _requestingPermission = false;
	private volatile boolean _requestedPermission = false;

	/**
	 * Largest chunk passed to onUSBReceive in one read.
	 */
	private static final int RECV_BUFF_SIZE = 16 * 1024;
	private ParcelFileDescriptor _usbFileDescriptor = null;
	/**
	 * Volatile because run checks it on the reader thread to decide whether to continue, while
	 * closeAccessory may null it elsewhere.
	 */
	private volatile FileInputStream _usbInputStream = null;
	private FileOutputStream _usbOutputStream = null;

	/**
	 * Native handle; 0 means initUSB has not yet succeeded, and releaseUSB resets it to 0.
	 */
	private long _pusbmanager = 0;

	private final BroadcastReceiver _usbReceiver = new BroadcastReceiver () {
		public void onReceive (Context context, Intent intent) {
				String action = intent.getAction ();
				Log.d (TAG, "Receive action = " + action);
				if (ACTION_USB_PERMISSION.equals (action)) {
					synchronized (this) {
						// A missing extra counts as denied.
						_requestedPermission = intent.getBooleanExtra (UsbManager.EXTRA_PERMISSION_GRANTED, false);
						_requestingPermission = false;
						if (!_requestedPermission) {
							UsbAccessory accessory = intent.getParcelableExtra (UsbManager.EXTRA_ACCESSORY);
							Log.d (TAG, "Permission denied for accessory " + accessory);
						}
					}
				}
			}
	};

	private native long init ();
	private native void dealloc (long pusbmanager);
	private native void onUSBConnected (long pusbmanager);
	private native void onUSBDisconnected (long pusbmanager);
	private native void onUSBOpened (long pusbmanager);
	private native void onUSBClosed (long pusbmanager);
	private native void onUSBWritable (long pusbmanager);
	private native boolean onUSBReceive (long pusbmanager, byte[] buff, int size);

	public static VFUSBManager defaultManager () {
		if (_instance == null) {
			_instance = new VFUSBManager ();
		}
		return _instance;
	}

	@Override
	protected void finalize () throws Throwable {
		releaseUSB ();
		super.finalize ();
	}

	/**
	 * True only when both the manufacturer and the model equal the fixed strings.
	 */
	private boolean isTargetAccessory (final UsbAccessory accessory) {
		return (accessory.getManufacturer ().equals ("Bravatix, Inc.") && accessory.getModel ().equals ("VTS Ground"));
	}

	/**
	 * Returns the first matching accessory, or null when the manager is unset, the list is null or
	 * nothing matches.
	 */
	private UsbAccessory enumerateAccessory () {
		Log.d (TAG, "Enumerate accessory");
		if (_usbManager != null) {
			UsbAccessory[] accessoryList = _usbManager.getAccessoryList ();
			if (accessoryList != null) {
				for (UsbAccessory accessory : accessoryList) {
					if (isTargetAccessory (accessory)) {
						Log.d (TAG, "Enumerate accessory = " + accessory);
						return accessory;
					}
				}
			}
		}
		Log.e (TAG, "Enumerate accessory return null");
		return null;
	}

	/**
	 * Returns true at once when permission is already held; otherwise it polls every 10 ms until
	 * the receiver answers. Only initUSB registers that receiver, and only for the length of that
	 * call.
	 */
	private boolean requestPermission (final UsbAccessory accessory) {
		Log.d (TAG, "Request permission");
		if (_usbManager != null && accessory != null) {
			if (_usbManager.hasPermission (accessory)) {
				Log.d (TAG, "Request permission success");
				return true;
			}
			_requestingPermission = true;
			_usbManager.requestPermission (accessory, _permissionIntent);
			// Wait until the permission receiver reports the result
			while (_requestingPermission) {
				try {
					Thread.sleep (10);
				} catch (InterruptedException e) {
					e.printStackTrace ();
				}
			}
			if (_requestedPermission) {
				Log.d (TAG, "Request permission success");
			} else {
				Log.e (TAG, "Request permission failed");
			}
			return _requestedPermission;
		}
		Log.e (TAG, "Request permission failed because USB manager is null or accessory is null");
		return false;
	}

	public void run () {
		// One buffer is reused for every read; onUSBReceive gets it with the count actually read.
		byte[] buff = new byte[RECV_BUFF_SIZE];
		while (_usbInputStream != null) {
			int ret = 0;
			try {
				int sleep_interval = 1;
				// Checking available first avoids blocking in read, so the loop rechecks the
				// stream field about every millisecond.
				int size = _usbInputStream.available ();
				if (size > 0) {
					// With 20000 bytes available, 16384 are read now and the other 3616 on the
					// next pass.
					ret = _usbInputStream.read (buff, 0, Math.min (size, RECV_BUFF_SIZE));
					onUSBReceive (_pusbmanager, buff, ret);
				} else {
					Thread.sleep (sleep_interval);
				}
			} catch (IOException | InterruptedException e) {
				e.printStackTrace ();
				if (e instanceof IOException) {
					// The accessory is gone or its stream closed: closing it ends this loop.
					closeAccessory ();
				}
			}
		}
	}

	/**
	 * The streams must be set before the thread starts, since run exits at once while
	 * _usbInputStream is null; the native side is told opened, then writable.
	 */
	private boolean openAccessory (UsbAccessory accessory) {
		Log.d (TAG, "Open accessory");
		if (_usbManager != null && accessory != null) {
			_usbFileDescriptor = _usbManager.openAccessory (accessory);
			if (_usbFileDescriptor != null) {
				FileDescriptor fd = _usbFileDescriptor.getFileDescriptor ();
				_usbInputStream = new FileInputStream (fd);
				_usbOutputStream = new FileOutputStream (fd);
				Thread thread = new Thread (null, this, "VFAccessoryThread");
				thread.start ();
				onUSBOpened (_pusbmanager);
				onUSBWritable (_pusbmanager);
				Log.d (TAG, "Open accessory success");
				return true;
			}
			Log.e (TAG, "Open accessory failed because function return null");
		} else {
			Log.e (TAG, "Open accessory failed because USB manager is null or accessory is null");
		}
		return false;
	}

	private boolean closeAccessory () {
		Log.d (TAG, "Close accessory");
		// If one of the closes throws, the fields keep their values, yet onUSBClosed is still
		// called and true returned.
		if (_usbFileDescriptor != null) {
			try {
				_usbInputStream.close ();
				_usbOutputStream.close ();
				_usbFileDescriptor.close ();
				// Nulling the input stream is what ends the reader loop.
				_usbInputStream = null;
				_usbOutputStream = null;
				_usbFileDescriptor = null;
			} catch (IOException e) {
				e.printStackTrace ();
			}
			onUSBClosed (_pusbmanager);
			Log.d (TAG, "Close accessory success");
			return true;
		}
		Log.e (TAG, "Close accessory failed because file descriptor is null");
		return false;
	}

	private boolean openUSB () {
		Log.d (TAG, "Open USB");
		UsbAccessory accessory = enumerateAccessory ();
		if (accessory != null && requestPermission (accessory)) {
			return openAccessory (accessory);
		}
		Log.e (TAG, "Open USB failed");
		return false;
	}

	private boolean writable () { return _usbOutputStream != null; }

	/**
	 * Returns size when the whole write succeeds, else 0; no partial count is reported.
	 */
	private int writeData (byte[] buff, int size) {
		if (_usbOutputStream != null) {
			try {
				_usbOutputStream.write (buff, 0, size);
			} catch (IOException e) {
				e.printStackTrace ();
				return 0;
			}
			return size;
		}
		return 0;
	}

	private boolean closeUSB () {
		Log.d (TAG, "Close USB");
		return closeAccessory ();
	}

	/**
	 * Runs once: while the native handle is non-zero it returns false. It returns true when native
	 * init succeeds, even with no accessory or permission.
	 */
	public boolean initUSB (Activity activity) {
		if (_pusbmanager == 0) {
			Log.d (TAG, "Init USB");
			_permissionIntent = PendingIntent.getBroadcast (activity, 0, new Intent (ACTION_USB_PERMISSION), 0);
			IntentFilter filter = new IntentFilter ();
			filter.addAction (ACTION_USB_PERMISSION);
			// The receiver runs on its own thread, as requestPermission may block the main one.
			HandlerThread receiverThread = new HandlerThread ("VFUSBPermissionThread");
			receiverThread.start ();
			activity.registerReceiver (_usbReceiver, filter, null, new Handler (receiverThread.getLooper ()));

			_usbManager = (UsbManager) activity.getSystemService (Context.USB_SERVICE);

			// The intent extra is used first; enumeration is the fallback.
			UsbAccessory accessory = activity.getIntent ().getParcelableExtra (UsbManager.EXTRA_ACCESSORY);
			if (accessory == null) {
				accessory = enumerateAccessory ();
			}

			// The handle is created before the permission wait so that onUSBConnected has one to
			// pass.
			_pusbmanager = init ();

			if (accessory != null && requestPermission (accessory)) {
				onUSBConnected (_pusbmanager);
			}

			activity.unregisterReceiver (_usbReceiver);
			receiverThread.quit ();

			return (_pusbmanager != 0);
		}
		return false;
	}

	/**
	 * Closes the accessory first because closeAccessory passes the handle to onUSBClosed before
	 * dealloc frees it.
	 */
	private void releaseUSB () {
		if (_pusbmanager != 0) {
			Log.d (TAG, "Release USB");
			closeAccessory ();
			dealloc (_pusbmanager);
			_pusbmanager = 0;
		}
	}

	/**
	 * True only while an accessory is open for writing, not merely attached.
	 */
	public boolean isUSBAvailable () {
		return writable ();
	}

	static {
		// Loads the native library when the class initializes.
		System.loadLibrary ("vfusb");
	}
}

/*
 * Example: what an app does with the library, run against the unit stand-in (README):
 *     java stubs/UnitStandIn.java 7000 7001
 *     mvn -q test-compile exec:exec@example
 * Each callback is printed as it arrives.
 */
import com.bravatix.vflibrary.config.VFConfig;
import com.bravatix.vflibrary.config.VFConfigListener;
import com.bravatix.vflibrary.serial.VFSerial;
import com.bravatix.vflibrary.serial.VFSerialListener;

import java.lang.reflect.Proxy;

public class VFExample {

	/**
	 * Builds a listener whose callbacks each print one line: the method name, then its arguments
	 * in parentheses. Byte arrays are printed as quoted text through StringFromBytes, so a serial
	 * echo of "Hello, unit" prints as readable words.
	 */
	@SuppressWarnings ("unchecked")
	static <T> T printing (Class<T> listener) {
		return (T) Proxy.newProxyInstance (listener.getClassLoader (), new Class<?>[] { listener }, (proxy, method, args) -> {
			StringBuilder line = new StringBuilder (method.getName ()).append (" (");
			for (int i = 0; args != null && i < args.length; ++i) {
				Object arg = args[i] instanceof byte[] ? "\"" + VFSerial.StringFromBytes ((byte[]) args[i]) + "\"" : args[i];
				line.append (i > 0 ? ", " : "").append (arg);
			}
			System.out.println (line.append (")"));
			return null;
		});
	}

	public static void main (String[] args) throws Exception {
		VFConfig config = VFConfig.defaultConfig ();
		config.setConfigListener (printing (VFConfigListener.class));
		config.TryConnectGround (3);
		// Polls every 10 ms, up to 300 times (about 3 s), and goes on even if the ground link
		// never comes up.
		for (int i = 0; i < 300 && !config.IsGroundConnected (); ++i) {
			Thread.sleep (10);
		}
		// Reading the SSID both before and after setting it shows the change in the printed
		// callbacks.
		config.GetApSSID ();
		config.SetApSSID ("VF-Example");
		config.GetApSSID ();
		config.GetGroundBatteryQuantity ();
		config.GetGroundDlRadioStatus ();
		config.TryConnectAir (3);
		config.SetVideoRate (60);
		config.GetVideoRate ();
		config.ScanDlChannels ();
		// Gives the config callbacks half a second to print before the serial part starts.
		Thread.sleep (500);

		VFSerial serial = VFSerial.defaultSerial ();
		serial.setSerialListener (printing (VFSerialListener.class));
		serial.TryConnect ("127.0.0.1", Integer.parseInt (args[0]), 3000);
		serial.SendString ("Hello, unit");
		Thread.sleep (500);
		serial.Disconnect ();
		config.DisconnectWithGround ();
	}
}

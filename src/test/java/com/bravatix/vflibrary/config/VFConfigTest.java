package com.bravatix.vflibrary.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.bravatix.vflibrary.Recorder;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UnitStandIn;

@RunWith (RobolectricTestRunner.class)
public class VFConfigTest {

	private static String unitPort;
	private final Recorder recorder = new Recorder ();
	private VFConfig config;

	@BeforeClass
	public static void startUnit () throws Exception {
		// Index 0 of start's result is the config port; passing 0, 0 asks for any free ports.
		unitPort = String.valueOf (new UnitStandIn ().start (0, 0)[0]);
		System.setProperty ("vfconfig.host", "127.0.0.1");
	}

	@Before
	public void connect () throws Exception {
		// Set before every test because groundLink points the port elsewhere.
		System.setProperty ("vfconfig.port", unitPort);
		config = VFConfig.defaultConfig ();
		config.setConfigListener (recorder.listener (VFConfigListener.class));
		// Only a fresh connect is awaited; a config that still reports a ground link is used as it
		// is.
		if (!config.IsGroundConnected ()) {
			config.TryConnectGround (3);
			recorder.expect ("didGroundConnect");
		}
	}

	@Test
	public void groundLink () throws Exception {
		assertTrue (config.IsGroundConnected ());
		config.DisconnectWithGround ();
		recorder.expect ("didGroundDisconnect");
		assertFalse (config.IsGroundConnected ());
		// Without a ground link, a getter returns false.
		assertFalse (config.GetApSSID ());

		// Opening and closing a server socket yields a port where nobody listens, so the connect
		// fails.
		try (ServerSocket nobody = new ServerSocket (0)) {
			System.setProperty ("vfconfig.port", String.valueOf (nobody.getLocalPort ()));
		}
		config.TryConnectGround (1);
		recorder.expect ("didGroundConnectFailed");

		try (ServerSocket dropping = new ServerSocket (0)) {
			System.setProperty ("vfconfig.port", String.valueOf (dropping.getLocalPort ()));
			// TryConnectGround returns before accept runs, so the link comes from the socket's
			// backlog. Closing the accepted socket at once drops it, and the test expects a
			// disconnect alone.
			config.TryConnectGround (1);
			dropping.accept ().close ();
			recorder.expect ("didGroundDisconnect");
		}
		assertFalse (config.IsGroundConnected ());
	}

	@Test
	public void accessPoint () throws Exception {
		assertTrue (config.SetApSSID ("VF-Test"));
		assertTrue (config.GetApSSID ());
		recorder.expect ("didSetApSSIDWithResult true", "didGetApSSID VF-Test");
		// An empty SSID is refused: the call returns false and the next get still reads VF-Test.
		assertFalse (config.SetApSSID (""));
		config.GetApSSID ();
		recorder.expect ("didGetApSSID VF-Test");
		config.SetApPassword ("secret99");
		config.GetApPassword ();
		recorder.expect ("didSetApPasswordWithResult true", "didGetApPassword secret99");
		// Applying the AP config is expected to report a ground reboot as well.
		assertTrue (config.ApplyApConfig ());
		recorder.expect ("didApplyApConfigWithResult true", "didRebootGroundWithResult true");
	}

	@Test
	public void groundInfo () throws Exception {
		config.GetGroundModel ();
		config.GetGroundSN ();
		config.GetGroundDlHWVersion ();
		config.GetGroundDlSWVersion ();
		config.GetGroundHWVersion ();
		config.GetGroundSWVersion ();
		config.GetGroundBatteryQuantity ();
		config.GetGroundDlRadioStatus ();
		recorder.expect ("didGetGroundModel VF Ground", "didGetGroundSN G0001", "didGetGroundDlHWVersion DLHW 1.0",
				"didGetGroundDlSWVersion DLSW 1.0", "didGetGroundHWVersion HW 1.0", "didGetGroundSWVersion SW 1.0",
				"didGetGroundBatteryQuantity 11.85", "didGetGroundDlRadioStatus 5 20 17");
	}

	@Test
	public void countryCodeAndSQThresholdPerSide () throws Exception {
		config.SetGroundCountryCode (86);
		config.SetAirCountryCode (1);
		config.SetGroundDlSQThresh (12);
		config.SetAirDlSQThresh (14);
		config.GetGroundCountryCode ();
		config.GetAirCountryCode ();
		config.GetGroundDlSQThresh ();
		config.GetAirDlSQThresh ();
		recorder.expect ("didSetGroundCountryCodeWithResult true", "didSetAirCountryCodeWithResult true",
				"didSetGroundDlSQThreshWithResult true", "didSetAirDlSQThreshWithResult true",
				"didGetGroundCountryCode 86", "didGetAirCountryCode 1", "didGetGroundDlSQThresh 12", "didGetAirDlSQThresh 14");
	}

	@Test
	public void airLinkAndInfo () throws Exception {
		config.TryConnectAir (3);
		recorder.expect ("didAirConnect");
		assertTrue (config.IsAirConnected ());
		config.GetDlConnectStatus ();
		config.GetAirModel ();
		config.GetAirSN ();
		config.GetAirDlHWVersion ();
		config.GetAirDlSWVersion ();
		config.GetAirHWVersion ();
		config.GetAirSWVersion ();
		config.GetAirDlRadioStatus ();
		recorder.expect ("didGetDlConnectStatus 1", "didGetAirModel VF Air", "didGetAirSN A0001",
				"didGetAirDlHWVersion DLHW 1.0", "didGetAirDlSWVersion DLSW 1.0", "didGetAirHWVersion HW 1.0",
				"didGetAirSWVersion SW 1.0", "didGetAirDlRadioStatus 5 20 17");
		// Disconnecting the air side leaves the ground link up, as the last assertion checks.
		config.DisconnectWithAir ();
		recorder.expect ("didAirDisconnect");
		assertFalse (config.IsAirConnected ());
		assertTrue (config.IsGroundConnected ());
	}

	@Test
	public void resetRebootRepair () throws Exception {
		config.SetApSSID ("VF-Changed");
		// Reset restores the ground's defaults, so the SSID set just before reads back as
		// VF-Ground.
		config.ResetGround ();
		config.GetApSSID ();
		config.RebootGround ();
		config.RepairGround ();
		config.ResetAir ();
		config.RebootAir ();
		config.RepairAir ();
		// Eight calls yield nine callbacks; the extra one is the apply-AP result also seen in
		// accessPoint.
		recorder.expect ("didSetApSSIDWithResult true", "didResetGroundWithResult true", "didGetApSSID VF-Ground",
				"didApplyApConfigWithResult true", "didRebootGroundWithResult true", "didRepairGroundWithResult true",
				"didResetAirWithResult true", "didRebootAirWithResult true", "didRepairAirWithResult true");
	}

	@Test
	public void downlink () throws Exception {
		config.GetDlRSSI ();
		config.SetDlChannel (11);
		config.GetDlChannel ();
		config.SetDlPower (20);
		config.GetGroundDlPower ();
		config.GetAirDlPower ();
		config.ApplyDlConfig ();
		recorder.expect ("didGetDlRSSI -60", "didSetDlChannelWithResult true", "didGetDlChannel 11",
				"didSetDlPowerWithResult true", "didGetGroundDlPower 20", "didGetAirDlPower 20", "didApplyDlConfigWithResult true");
	}

	@Test
	public void video () throws Exception {
		config.SetVideoResolution (2);
		config.GetVideoResolution ();
		config.SetVideoRate (60);
		config.GetVideoRate ();
		recorder.expect ("didSetVideoResolutionWithResult true", "didGetVideoResolution 2",
				"didSetVideoRateWithResult true", "didGetVideoRate 60");
	}

	@Test
	public void scanDlChannels () throws Exception {
		assertTrue (config.ScanDlChannels ());
		recorder.expect ("didScanDlChannels 6");
		assertNotSame (Thread.currentThread (), recorder.lastThread);
		config.DisconnectWithGround ();
		recorder.expect ("didGroundDisconnect");
		// Without a ground link, the scan still answers, with -1.
		config.ScanDlChannels ();
		recorder.expect ("didScanDlChannels -1");
	}

	@Test
	public void firmware () throws Exception {
		File file = File.createTempFile ("firmware", ".bin");
		// A temporary file of 100 zero bytes.
		Files.write (file.toPath (), new byte[100]);
		assertTrue (config.UpdateGroundDlFirmware (file.getPath ()));
		assertTrue (config.UpdateAirDlFirmware (file.getPath ()));
		assertEquals (5 + 6 + 100, config.UpdateFirmware (file.getPath (), 2));
		assertFalse (config.UpdateGroundDlFirmware (file.getPath () + ".missing"));
		// With a missing file, each update fails: false, or a count of zero or below.
		assertTrue (config.UpdateFirmware (file.getPath () + ".missing", 2) <= 0);
	}
}

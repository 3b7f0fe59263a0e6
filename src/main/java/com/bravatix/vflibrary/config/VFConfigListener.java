/*
 * Callbacks that VFConfig.didExecute calls when a command result comes back, grouped by access
 * point, ground, air, downlink and video. Getter callbacks receive the device's value, and each
 * WithResult callback receives true only when the device reported a param of 1. Connect,
 * ConnectFailed and Disconnect report changes to the ground or air link. didScanDlChannels is
 * called from a background thread started by ScanDlChannels.
 */
package com.bravatix.vflibrary.config;

public interface VFConfigListener {
    void didGroundConnect();
    void didGroundConnectFailed();
    void didGroundDisconnect();

    void didGetApSSID(String ssid);
    void didGetApPassword(String pwd);
    void didSetApSSIDWithResult(boolean success);
    void didSetApPasswordWithResult(boolean success);
    /**
     * On the ground side this fires together with didRebootGroundWithResult, with the same flag,
     * because both share one command code.
     */
    void didApplyApConfigWithResult(boolean success);

    void didGetGroundCountryCode(int country);
    void didSetGroundCountryCodeWithResult(boolean success);
    void didGetGroundDlSQThresh(int thresh);
    void didSetGroundDlSQThreshWithResult(boolean success);
    /**
     * Receives the channel number returned by the native scan, delivered on the scan thread.
     */
    void didScanDlChannels(int channel);

    void didGetAirCountryCode(int country);
    void didSetAirCountryCodeWithResult(boolean success);
    void didGetAirDlSQThresh(int thresh);
    void didSetAirDlSQThreshWithResult(boolean success);

    void didGetGroundModel(String model);
    void didGetGroundSN(String sn);
    void didGetGroundDlHWVersion(String version);
    void didGetGroundDlSWVersion(String version);
    void didGetGroundHWVersion(String version);
    void didGetGroundSWVersion(String version);
    /**
     * The quantity is the device's reading divided by 100.
     */
    void didGetGroundBatteryQuantity(double quantity);
    /**
     * All three values are 0 when the query failed or the reply was not three comma-separated
     * integers.
     */
    void didGetGroundDlRadioStatus(int mcs, int snr, int power);
    void didResetGroundWithResult(boolean success);
    void didRebootGroundWithResult(boolean success);
    void didRepairGroundWithResult(boolean success);

    void didAirConnect();
    void didAirConnectFailed();
    void didAirDisconnect();

    void didGetAirModel(String model);
    void didGetAirSN(String sn);
    void didGetAirDlHWVersion(String version);
    void didGetAirDlSWVersion(String version);
    void didGetAirHWVersion(String version);
    void didGetAirSWVersion(String version);
    void didGetAirDlRadioStatus(int mcs, int snr, int power);
    void didResetAirWithResult(boolean success);
    void didRebootAirWithResult(boolean success);
    void didRepairAirWithResult(boolean success);

    /**
     * Receives the device's raw param, not a success flag.
     */
    void didGetDlConnectStatus(int status);
    void didGetDlRSSI(int rssi);
    void didGetDlChannel(int channel);
    void didSetDlChannelWithResult(boolean success);
    void didGetGroundDlPower(int power);
    void didGetAirDlPower(int power);
    void didSetDlPowerWithResult(boolean success);
    void didApplyDlConfigWithResult(boolean success);

    void didGetVideoResolution(int resolution);
    void didSetVideoResolutionWithResult(boolean success);
    void didGetVideoRate(int rate);
    void didSetVideoRateWithResult(boolean success);
}

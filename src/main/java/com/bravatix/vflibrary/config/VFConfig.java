/*
 * Wraps a native configuration library for a link made of a ground unit and an air unit, and
 * exposes one Java method per device command. Each public method sends a command code, a target
 * side (ground or air), an integer parameter and an optional string to the native execute call,
 * using the handle that init returned in the constructor. Most methods return only whether execute
 * gave a positive status; didExecute turns each result into a VFConfigListener callback. A lazily
 * created shared instance is kept, and it is rebuilt only when USB availability changes.
 */
package com.bravatix.vflibrary.config;

import com.bravatix.vflibrary.usb.VFUSBManager;

public class VFConfig {
    static {
        // Runs once when the class is initialized, so the native methods below are bound before
        // any instance calls init.
        System.loadLibrary("vfconfig");
    }

    /**
     * Command codes shared by both sides: the same code goes to ground or air, and the isGround
     * flag passed alongside picks the target.
     */
    private static final int CMD_GetApSSID = 3;
    private static final int CMD_SetApSSID = 4;
    private static final int CMD_GetApPassword = 5;
    private static final int CMD_SetApPassword = 6;
    private static final int CMD_CuReset = 7;
    private static final int CMD_RuReset = 8;
    private static final int CMD_CuReboot = 9;
    private static final int CMD_ApplyApConfig = 9;
    private static final int CMD_RuReboot = 10;
    private static final int CMD_UnbindDl = 11;
    private static final int CMD_GetModel = 12;
    private static final int CMD_GetSN = 13;
    private static final int CMD_GetDlHWVersion = 14;
    private static final int CMD_GetDlSWVersion = 15;
    private static final int CMD_GetBatteryVoltage = 16;
    private static final int CMD_BindDl = 17;
    private static final int CMD_GetDlRSSI = 18;
    private static final int CMD_GetDlChannel = 19;
    private static final int CMD_SetDlChannel = 20;
    private static final int CMD_GetDlPower = 21;
    private static final int CMD_SetDlPower = 22;
    private static final int CMD_GetVideoResolution = 23;
    private static final int CMD_SetVideoResolution = 24;
    private static final int CMD_GetVideoRate = 25;
    private static final int CMD_SetVideoRate = 26;
    private static final int CMD_ApplyDlConfig = 27;
    private static final int CMD_DlLogin = 28;
    private static final int CMD_GetHWVersion = 29;
    private static final int CMD_GetSWVersion = 30;
    private static final int CMD_GetDlRadioStatus = 31;
    private static final int CMD_GetCountryCode = 32;
    private static final int CMD_SetCountryCode = 33;
    private static final int CMD_GetDlSQThresh = 34;
    private static final int CMD_SetDlSQThresh = 35;
    private static final int CMD_ScanDlChannels = 36;
    private static final int CMD_UpdateFirmware = 37;
    private static final int CMD_UpdateDlFirmware = 38;
    private static final int CMD_Connect = 81;
    private static final int CMD_Connected = 82;
    private static final int CMD_Close = 83;

    /**
     * Set once in the constructor and also passed to the native init, so it cannot change for the
     * life of the native handle.
     */
    private boolean _usesUSB;

    public boolean usesUSB() {
        return _usesUSB;
    }

    /**
     * Shared instance handed out by defaultConfig; reconstructDeafultConfig may swap it, so
     * callers holding an old reference keep talking through the old handle.
     */
    private static VFConfig _instance = null;

    /**
     * USB availability is sampled only on the first call; later changes are ignored here and are
     * picked up only by reconstructDeafultConfig.
     */
    public static VFConfig defaultConfig() {
        if (_instance == null) {
            final boolean usesUSB = VFUSBManager.defaultManager().isUSBAvailable();
            _instance = new VFConfig(usesUSB);
        }
        return _instance;
    }

    /**
     * Replaces the shared instance only when there is none or USB availability differs from the
     * cached one. Otherwise the existing instance and its native handle are kept. A replaced
     * instance is disconnected from the ground unit, and frees its handle only when finalize runs.
     */
    public static VFConfig reconstructDeafultConfig() {
        final boolean usesUSB = VFUSBManager.defaultManager().isUSBAvailable();
        if (_instance == null || _instance.usesUSB() != usesUSB) {
            // The connection check is itself a native execute on the old handle, so the old
            // instance is still in use until it is replaced below.
            if (_instance != null && _instance.IsGroundConnected()) {
                _instance.DisconnectWithGround();
            }
            _instance = new VFConfig(usesUSB);
        }
        return _instance;
    }

    /**
     * The handle from init is stored in _pconfig and passed to every later execute call; this
     * object owns it until finalize frees it.
     */
    public VFConfig(boolean usesUSB) {
        _usesUSB = usesUSB;
        _pconfig = init(_usesUSB);
    }

    /**
     * Frees the native handle only when garbage collection finalizes this object, not when it
     * stops being the shared instance.
     */
    @Override
    protected void finalize() throws Throwable {
        dealloc(_pconfig);
        super.finalize();
    }

    private void willExecute(boolean isGround, int cmd, int param, String data) {
    }

    /**
     * Maps a command result to listener callbacks; with no listener set, the result is dropped.
     * Codes with no case here (such as CMD_Connected, CMD_ScanDlChannels and both firmware codes)
     * produce no callback. For setter, reset, reboot and repair results, param equal to 1 means
     * success and any other value means failure.
     */
    private void didExecute(boolean isGround, int cmd, int param, String data) {
        if (_configListener == null) {
            return;
        }
        // Commands in this first switch are reported through the same callback whatever isGround
        // says; only the default branch splits ground and air.
        switch (cmd) {
            case CMD_GetDlChannel:
                _configListener.didGetDlChannel(param);
                break;
            case CMD_SetDlChannel:
                _configListener.didSetDlChannelWithResult(param == 1);
                break;
            case CMD_GetDlRSSI:
                _configListener.didGetDlRSSI(param);
                break;
            // CMD_BindDl reports the raw param as a connect status rather than a success flag.
            case CMD_BindDl:
                _configListener.didGetDlConnectStatus(param);
                break;
            case CMD_SetDlPower:
                _configListener.didSetDlPowerWithResult(param == 1);
                break;
            case CMD_SetVideoResolution:
                _configListener.didSetVideoResolutionWithResult(param == 1);
                break;
            case CMD_SetVideoRate:
                _configListener.didSetVideoRateWithResult(param == 1);
                break;
            case CMD_GetApSSID:
                _configListener.didGetApSSID(data);
                break;
            case CMD_GetApPassword:
                _configListener.didGetApPassword(data);
                break;
            case CMD_SetApSSID:
                _configListener.didSetApSSIDWithResult(param == 1);
                break;
            case CMD_SetApPassword:
                _configListener.didSetApPasswordWithResult(param == 1);
                break;
            case CMD_ApplyDlConfig:
                _configListener.didApplyDlConfigWithResult(param == 1);
                break;
            case CMD_GetBatteryVoltage:
                // The device reports hundredths, so a param of 1234 reaches the listener as 12.34.
                _configListener.didGetGroundBatteryQuantity(param / 100.0);
                break;
            case CMD_GetVideoRate:
                _configListener.didGetVideoRate(param);
                break;
            case CMD_GetVideoResolution:
                _configListener.didGetVideoResolution(param);
                break;
            // Side-specific commands: the same code goes to different callbacks depending on
            // isGround.
            default:
                if (isGround) {
                    switch (cmd) {
                        case CMD_CuReset:
                            _configListener.didResetGroundWithResult(param == 1);
                            break;
                        case CMD_CuReboot:
                            // CMD_ApplyApConfig and CMD_CuReboot share the same code
                            _configListener.didApplyApConfigWithResult(param == 1);
                            _configListener.didRebootGroundWithResult(param == 1);
                            break;
                        case CMD_UnbindDl:
                            _configListener.didRepairGroundWithResult(param == 1);
                            break;
                        case CMD_GetModel:
                            _configListener.didGetGroundModel(data);
                            break;
                        case CMD_GetSN:
                            _configListener.didGetGroundSN(data);
                            break;
                        case CMD_GetDlHWVersion:
                            _configListener.didGetGroundDlHWVersion(data);
                            break;
                        case CMD_GetDlSWVersion:
                            _configListener.didGetGroundDlSWVersion(data);
                            break;
                        case CMD_GetHWVersion:
                            _configListener.didGetGroundHWVersion(data);
                            break;
                        case CMD_GetSWVersion:
                            _configListener.didGetGroundSWVersion(data);
                            break;
                        // Values stay 0 unless param is positive and data splits into exactly
                        // three comma-separated fields; for example "7,25,18" gives mcs 7, snr 25,
                        // power 18, while "7,25" leaves all three at 0.
                        case CMD_GetDlRadioStatus:
                            int mcs = 0;
                            int snr = 0;
                            int power = 0;
                            if (param > 0) {
                                String[] datas = data.split(",");
                                if (datas.length == 3) {
                                    String mcsStr = datas[0];
                                    String snrStr = datas[1];
                                    String powerStr = datas[2];
                                    if (mcsStr !=null && snrStr != null && powerStr != null) {
                                        // Integer.parseInt throws NumberFormatException on a
                                        // non-numeric field such as " 25" or "", and that
                                        // exception is not caught here.
                                        mcs = Integer.parseInt(mcsStr);
                                        snr = Integer.parseInt(snrStr);
                                        power = Integer.parseInt(powerStr);
                                    }
                                }
                            }
                            _configListener.didGetGroundDlRadioStatus(mcs, snr, power);
                            break;
                        case CMD_GetDlSQThresh:
                            _configListener.didGetGroundDlSQThresh(param);
                            break;
                        case CMD_SetDlSQThresh:
                            _configListener.didSetGroundDlSQThreshWithResult(param == 1);
                            break;
                        case CMD_GetCountryCode:
                            _configListener.didGetGroundCountryCode(param);
                            break;
                        case CMD_SetCountryCode:
                            _configListener.didSetGroundCountryCodeWithResult(param == 1);
                            break;
                        case CMD_GetDlPower:
                            _configListener.didGetGroundDlPower(param);
                            break;
                        // Any param other than 1 counts as a failed connection attempt.
                        case CMD_Connect:
                            if (param == 1) {
                                _configListener.didGroundConnect();
                            } else {
                                _configListener.didGroundConnectFailed();
                            }
                            break;
                        // Only param 1 produces a disconnect callback; other values report
                        // nothing.
                        case CMD_Close:
                            if (param == 1) {
                                _configListener.didGroundDisconnect();
                            }
                            break;
                    }
                } else {
                    switch (cmd) {
                        // On the air side code 9 fires only the reboot callback, while on the
                        // ground side it fires both the apply-AP-config and reboot callbacks.
                        case CMD_CuReboot:
                            _configListener.didRebootAirWithResult(param == 1);
                            break;
                        case CMD_CuReset:
                            _configListener.didResetAirWithResult(param == 1);
                            break;
                        case CMD_UnbindDl:
                            _configListener.didRepairAirWithResult(param == 1);
                            break;
                        case CMD_GetModel:
                            _configListener.didGetAirModel(data);
                            break;
                        case CMD_GetSN:
                            _configListener.didGetAirSN(data);
                            break;
                        case CMD_GetDlHWVersion:
                            _configListener.didGetAirDlHWVersion(data);
                            break;
                        case CMD_GetDlSWVersion:
                            _configListener.didGetAirDlSWVersion(data);
                            break;
                        case CMD_GetHWVersion:
                            _configListener.didGetAirHWVersion(data);
                            break;
                        case CMD_GetSWVersion:
                            _configListener.didGetAirSWVersion(data);
                            break;
                        // Parsing rules match the ground branch above: zeros unless param is
                        // positive and data holds exactly three integers.
                        case CMD_GetDlRadioStatus:
                            int mcs = 0;
                            int snr = 0;
                            int power = 0;
                            if (param > 0) {
                                String[] datas = data.split(",");
                                if (datas.length == 3) {
                                    String mcsStr = datas[0];
                                    String snrStr = datas[1];
                                    String powerStr = datas[2];
                                    if (mcsStr !=null && snrStr != null && powerStr != null) {
                                        mcs = Integer.parseInt(mcsStr);
                                        snr = Integer.parseInt(snrStr);
                                        power = Integer.parseInt(powerStr);
                                    }
                                }
                            }
                            _configListener.didGetAirDlRadioStatus(mcs, snr, power);
                            break;
                        case CMD_GetDlSQThresh:
                            _configListener.didGetAirDlSQThresh(param);
                            break;
                        case CMD_SetDlSQThresh:
                            _configListener.didSetAirDlSQThreshWithResult(param == 1);
                            break;
                        case CMD_GetCountryCode:
                            _configListener.didGetAirCountryCode(param);
                            break;
                        case CMD_SetCountryCode:
                            _configListener.didSetAirCountryCodeWithResult(param == 1);
                            break;
                        case CMD_GetDlPower:
                            _configListener.didGetAirDlPower(param);
                            break;
                        case CMD_Connect:
                            if (param == 1) {
                                _configListener.didAirConnect();
                            } else {
                                _configListener.didAirConnectFailed();
                            }
                            break;
                        case CMD_Close:
                            if (param == 1) {
                                _configListener.didAirDisconnect();
                            }
                            break;
                    }
                }
        }
    }

    /**
     * Zero until the constructor stores the handle from init.
     */
    private long _pconfig = 0;
    private native long init(boolean usesUSB);
    private native void dealloc(long pconfig);
    /**
     * Returns a status that the public methods treat as success only when it is greater than 0.
     */
    private native int execute(long pconfig, boolean isGround, int cmd, int param, String data);
    /**
     * Takes no handle, unlike the other native calls, and returns a channel number that is passed
     * straight to didScanDlChannels.
     */
    private native int scanChannels();

    /**
     * Only one listener is held; a new call replaces the old one, and null stops all callbacks.
     */
    private VFConfigListener _configListener = null;
    public void setConfigListener(VFConfigListener listener) {
        _configListener = listener;
    }

    public boolean IsGroundConnected() {
        // Sends 1000 as the parameter, while IsAirConnected sends 0.
        int ret = execute(_pconfig, true, CMD_Connected, 1000, null);
        return ret > 0;
    }

    /**
     * Does nothing if already connected; otherwise the parameter is maxTimes times 1000, so 3
     * sends 3000. maxTimes above 2147483 overflows int arithmetic and wraps the value.
     */
    public void TryConnectGround(int maxTimes) {
        if (!IsGroundConnected()) {
            execute(_pconfig, true, CMD_Connect, maxTimes * 1000, null);
        }
    }

    public void DisconnectWithGround() {
        execute(_pconfig, true, CMD_Close, 0, null);
    }

    public boolean GetApSSID() {
        return execute(_pconfig, true, CMD_GetApSSID, 0, null) > 0;
    }

    public boolean GetApPassword() {
        return execute(_pconfig, true, CMD_GetApPassword, 0, null) > 0;
    }

    /**
     * Returns false without sending anything when the ground unit is not connected or the SSID is
     * empty. A null ssid throws NullPointerException at the length check.
     */
    public boolean SetApSSID(String ssid) {
        if (!IsGroundConnected()) {
            return false;
        }

        if (ssid.length() == 0) {
            return false;
        }
        return execute(_pconfig, true, CMD_SetApSSID, 0, ssid) > 0;
    }

    /**
     * Unlike SetApSSID, there is no empty-string check, so an empty password is sent to the
     * device.
     */
    public boolean SetApPassword(String pwd) {
        if (!IsGroundConnected()) {
            return false;
        }
        return execute(_pconfig, true, CMD_SetApPassword, 0, pwd) > 0;
    }

    /**
     * Uses code 9, the same code RebootGround sends, so both methods send identical requests to
     * the ground unit.
     */
    public boolean ApplyApConfig() {
        return execute(_pconfig, true, CMD_ApplyApConfig, 0, null) > 0;
    }

    public boolean GetGroundCountryCode() {
        return execute(_pconfig, true, CMD_GetCountryCode, 0, null) > 0;
    }

    public boolean SetGroundCountryCode(int code) {
        return execute(_pconfig, true, CMD_SetCountryCode, code, null) > 0;
    }

    public boolean GetGroundDlSQThresh() {
        return execute(_pconfig, true, CMD_GetDlSQThresh, 0, null) > 0;
    }

    public boolean SetGroundDlSQThresh(int thresh) {
        return execute(_pconfig, true, CMD_SetDlSQThresh, thresh, null) > 0;
    }

    /**
     * The country code and squelch threshold methods come in pairs that differ only in the
     * isGround flag.
     */
    public boolean GetAirCountryCode() {
        return execute(_pconfig, false, CMD_GetCountryCode, 0, null) > 0;
    }

    public boolean SetAirCountryCode(int code) {
        return execute(_pconfig, false, CMD_SetCountryCode, code, null) > 0;
    }

    public boolean GetAirDlSQThresh() {
        return execute(_pconfig, false, CMD_GetDlSQThresh, 0, null) > 0;
    }

    public boolean SetAirDlSQThresh(int thresh) {
        return execute(_pconfig, false, CMD_SetDlSQThresh, thresh, null) > 0;
    }

    public boolean GetGroundModel() {
        return execute(_pconfig, true, CMD_GetModel, 0, null) > 0;
    }

    public boolean GetGroundSN() {
        return execute(_pconfig, true, CMD_GetSN, 0, null) > 0;
    }

    public boolean GetGroundDlHWVersion() {
        return execute(_pconfig, true, CMD_GetDlHWVersion, 0, null) > 0;
    }

    public boolean GetGroundDlSWVersion() {
        return execute(_pconfig, true, CMD_GetDlSWVersion, 0, null) > 0;
    }

    public boolean GetGroundHWVersion() {
        return execute(_pconfig, true, CMD_GetHWVersion, 0, null) > 0;
    }

    public boolean GetGroundSWVersion() {
        return execute(_pconfig, true, CMD_GetSWVersion, 0, null) > 0;
    }

    /**
     * Only reports whether the request was accepted; the voltage itself arrives through
     * didGetGroundBatteryQuantity.
     */
    public boolean GetGroundBatteryQuantity() {
        return execute(_pconfig, true, CMD_GetBatteryVoltage, 0, null) > 0;
    }

    public boolean GetGroundDlRadioStatus() {
        return execute(_pconfig, true, CMD_GetDlRadioStatus, 0, null) > 0;
    }

    public boolean ResetGround() {
        return execute(_pconfig, true, CMD_CuReset, 0, null) > 0;
    }

    public boolean RebootGround() {
        return execute(_pconfig, true, CMD_CuReboot, 0, null) > 0;
    }

    public boolean RepairGround() {
        return execute(_pconfig, true, CMD_UnbindDl, 0, null) > 0;
    }

    // Air

    public boolean IsAirConnected() {
        // Same code as IsGroundConnected but with false for the air side and 0 as the parameter.
        return execute(_pconfig, false, CMD_Connected, 0, null) > 0;
    }

    /**
     * Same rule as TryConnectGround: the request is skipped if already connected, and maxTimes is
     * scaled by 1000.
     */
    public void TryConnectAir(int maxTimes) {
        if (!IsAirConnected()) {
            execute(_pconfig, false, CMD_Connect, maxTimes * 1000, null);
        }
    }

    public void DisconnectWithAir() {
        execute(_pconfig, false, CMD_Close, 0, null);
    }

    public boolean GetAirModel() {
        return execute(_pconfig, false, CMD_GetModel, 0, null) > 0;
    }

    public boolean GetAirSN() {
        return execute(_pconfig, false, CMD_GetSN, 0, null) > 0;
    }

    public boolean GetAirDlHWVersion() {
        return execute(_pconfig, false, CMD_GetDlHWVersion, 0, null) > 0;
    }

    public boolean GetAirDlSWVersion() {
        return execute(_pconfig, false, CMD_GetDlSWVersion, 0, null) > 0;
    }

    public boolean GetAirHWVersion() {
        return execute(_pconfig, false, CMD_GetHWVersion, 0, null) > 0;
    }

    public boolean GetAirSWVersion() {
        return execute(_pconfig, false, CMD_GetSWVersion, 0, null) > 0;
    }

    public boolean GetAirDlRadioStatus() {
        return execute(_pconfig, false, CMD_GetDlRadioStatus, 0, null) > 0;
    }

    public boolean ResetAir() {
        return execute(_pconfig, false, CMD_CuReset, 0, null) > 0;
    }

    public boolean RebootAir() {
        return execute(_pconfig, false, CMD_CuReboot, 0, null) > 0;
    }

    public boolean RepairAir() {
        return execute(_pconfig, false, CMD_UnbindDl, 0, null) > 0;
    }

    // Dl & Video

    public boolean GetDlConnectStatus() {
        // Uses CMD_BindDl to query the status; the raw result arrives through
        // didGetDlConnectStatus.
        return execute(_pconfig, true, CMD_BindDl, 0, null) > 0;
    }

    /**
     * Channel, RSSI, power setting and apply commands target the ground side, while GetAirDlPower
     * is the only air-side call in this group.
     */
    public boolean GetDlRSSI() {
        return execute(_pconfig, true, CMD_GetDlRSSI, 0, null) > 0;
    }

    public boolean GetDlChannel() {
        return execute(_pconfig, true, CMD_GetDlChannel, 0, null) > 0;
    }

    public boolean SetDlChannel(int channel) {
        return execute(_pconfig, true, CMD_SetDlChannel, channel, null) > 0;
    }

    public boolean GetGroundDlPower() {
        return execute(_pconfig, true, CMD_GetDlPower, 0, null) > 0;
    }

    public boolean GetAirDlPower() {
        return execute(_pconfig, false, CMD_GetDlPower, 0, null) > 0;
    }

    public boolean SetDlPower(int power) {
        return execute(_pconfig, true, CMD_SetDlPower, power, null) > 0;
    }

    public boolean ApplyDlConfig() {
        return execute(_pconfig, true, CMD_ApplyDlConfig, 0, null) > 0;
    }

    /**
     * Video resolution and rate commands are all sent to the air side.
     */
    public boolean GetVideoResolution() {
        return execute(_pconfig, false, CMD_GetVideoResolution, 0, null) > 0;
    }

    public boolean SetVideoResolution(int resolution) {
        return execute(_pconfig, false, CMD_SetVideoResolution, resolution, null) > 0;
    }

    public boolean GetVideoRate() {
        return execute(_pconfig, false, CMD_GetVideoRate, 0, null) > 0;
    }

    public boolean SetVideoRate(int rate) {
        return execute(_pconfig, false, CMD_SetVideoRate, rate, null) > 0;
    }

    /**
     * Always returns true at once; the scan runs on a new thread, and the result arrives later on
     * that thread, not the caller's. The listener is read when the scan finishes, so one set
     * during the scan is the one notified.
     */
    public boolean ScanDlChannels() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int channel = scanChannels();
                if (_configListener != null) {
                    _configListener.didScanDlChannels(channel);
                }
            }
        }).start();
        return true;
    }

    /**
     * The firmware file path travels in the string argument with a parameter of 0; ground and air
     * differ only in the isGround flag.
     */
    public boolean UpdateGroundDlFirmware(String fwFilePath) {
        return execute(_pconfig, true, CMD_UpdateDlFirmware, 0, fwFilePath) > 0;
    }

    public boolean UpdateAirDlFirmware(String fwFilePath) {
        return execute(_pconfig, false, CMD_UpdateDlFirmware, 0, fwFilePath) > 0;
    }

    /**
     * Returns the raw native status instead of a boolean, passes ruVersion as the parameter, and
     * always targets the air side.
     */
    public int UpdateFirmware(String fwFilePath, int ruVersion) {
        return execute(_pconfig, false, CMD_UpdateFirmware, ruVersion, fwFilePath);
    }
}

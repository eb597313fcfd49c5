/*
 * Thin wrapper that passes each device call straight to SmartPosJni and returns its code. The
 * single instance is created by DriverManager with the shared native bridge.
 */
package com.fentavel.sdk;

import com.fentavel.base.SmartPosJni;

/**
 * The base device: power, firmware version, UART speed and SDK initialisation. Every call
 * returns 0 on success.
 */
public class Sys {
    private static Sys instance;
    /**
     * Private and never reassigned in this class, so getConnectType always returns SPI.
     */
    private static ConnectTypeEnum connectType = ConnectTypeEnum.SPI;
    private final SmartPosJni jni;

    private Sys(SmartPosJni jni) {
        this.jni = jni;
    }

    /**
     * Synchronized lazy creation. Only the first call's SmartPosJni is kept.
     */
    static synchronized Sys getInstance(SmartPosJni jni) {
        if (instance == null) {
            instance = new Sys(jni);
        }
        return instance;
    }

    /** version[0] receives the firmware version; non-zero while the device is off. */
    public int getFirmwareVer(String[] version) {
        // The caller passes an array of at least one element for the version to be written into.
        return jni.sdkSysGetFirmwareVer(version);
    }

    public int sysPowerOn() {
        return jni.sdkSysPowerOn();
    }

    public int setUartSpeed(int speed) {
        return jni.sdkSysSetUartSpeed(speed);
    }

    public int sdkInit() {
        return jni.sdkSysInit();
    }

    /** How the card and printer hardware is reached; the built-in SPI link. */
    public static ConnectTypeEnum getConnectType() {
        return connectType;
    }

    /** Progress of a firmware update. */
    public interface UpdateListener {
        void onError(int code, String step);

        void onProgressChange(int sent, int total);

        void onSuccess();
    }
}

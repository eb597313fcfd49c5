/*
 * Wraps a native QR scan module behind one shared instance. Every method delegates to the JNI
 * handle stored by getInstance: connect, disconnect and power calls go straight through. The other
 * methods send short byte commands and then poll the module's read call for a reply or for scan
 * data. The two receive methods and QRstopDecoding share the volatile decoding flag, so a stop
 * issued from another thread ends a running poll loop within about one 50 ms sleep.
 */
package com.fentavel.sdk;

import android.os.SystemClock;

import com.fentavel.base.SmartPosJni;

public class HQrsanner {
    /**
     * Static, so one JNI handle serves the single instance, and every getInstance call replaces
     * it.
     */
    private static SmartPosJni smartPosJni;
    private static HQrsanner instance;
    /**
     * Set true when a poll starts and cleared by QRstopDecoding; volatile so the polling thread
     * sees the change.
     */
    private volatile boolean decoding = false;
    private HQrsanner() {
    }
    /**
     * Creates the instance once under double-checked locking but always overwrites the stored
     * handle, so every method uses the most recent caller's handle.
     */
    protected static HQrsanner getInstance(SmartPosJni jni) {
        smartPosJni = jni;
        if (instance == null) {
            synchronized (HQrsanner.class) {
                if (instance == null) {
                    instance = new HQrsanner();
                }
            }
        }
        return instance;
    }
    /** Passes a control byte to the QR scan module */
    public int QRScanerCtrl(byte control) {
        return smartPosJni.sdkQRScanerCtrl(control);
    }
    /** Controls the power of the QR scan module */
    public int QRScanerPowerCtrl(byte power) {
        return smartPosJni.sdkSysQRScanerPowerCtrl(power);
    }
    /** Polls for QR scan data until data arrives, an error occurs, the timeout elapses or decoding is stopped */
    public int QRreciveData(byte[] buffer, int[] length, int timeoutMs) {
        int result;
        // Returns 0 with length[0] set to the byte count when data arrives, or the negative read
        // code on error. On timeout, stop or interrupt it returns 0 with length untouched, so
        // callers check length to tell these cases apart. A timeoutMs of 0 waits until data, an
        // error or a stop.
        long startTime = System.currentTimeMillis();
        this.decoding = true;
        while (true) {
            result = smartPosJni.sdkQRScaReadData(buffer, 1024);
            if (result > 0) {
                length[0] = result;
                result = 0;
                break;
            }
            if (result < 0)
                break;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag so code further up the stack can still see it.
                Thread.currentThread().interrupt();
                break;
            }
            long now = System.currentTimeMillis();
            if (timeoutMs != 0 && now - startTime >= timeoutMs)
                break;
            // Checked after the sleep, so a stop takes effect within about 50 ms plus one read.
            if (!this.decoding)
                break;
        }
        return result;
    }
    /** Attempt to connect to the QR code scanning module, retrying while it reports -2. */
    public int QRscanConnect() {
        int result = -1;
        // Makes up to four attempts, and each -2 is followed by a 1500 ms sleep, the last one
        // included. A module that never connects costs about 6 s and returns -2.
        for (int attempt = 0; attempt < 4; attempt++) {
            result = smartPosJni.sdkQRScanConnect();
            if (result != -2)
                break;
            SystemClock.sleep(1500L);
        }
        return result;
    }
    /** Disconnect from the QR code scanning module */
    public void QRscanDisconect() {
        smartPosJni.sdkQRScanDisConnect();
    }
    /** Get QR scan status; status[0] is 1 on a recognised reply and -1 when nothing arrives in time */
    public int QRscanGetStatus(byte[] status) {
        byte[] command = new byte[] { -1, 83, 13 };
        int result = smartPosJni.sdkQRScaSendData(command, 3);
        if (result < 0)
            return result;
        byte[] reply = new byte[10];
        long startTime = System.currentTimeMillis();
        while (true) {
            // Busy-polls without sleeping for up to 50 ms.
            result = smartPosJni.sdkQRScaReadData(reply, 4);
            long now = System.currentTimeMillis();
            if (result != 0) {
                if (result < 0)
                    break;
                // The reply array is new and zeroed on each call, so bytes a short read did not
                // fill compare as 0.
                if (reply[0] == 6 && reply[1] == 21 && (reply[2] & 0xFF) == 222 && (reply[3] & 0xFF) == 223) {
                    status[0] = 1;
                    result = 0;
                    break;
                }
                // Any other non-empty reply returns the positive read count and leaves status
                // unchanged.
                break;
            }
            // On timeout status[0] becomes -1 and the method returns 0, the result of the last
            // empty read.
            if (now - startTime >= 50L) {
                status[0] = -1;
                break;
            }
        }
        return result;
    }
    /** Set the default QR code scan timeout */
    public int QRscanTimeOutSet(int timeout) {
        // Zero-pads to seven ASCII digits, so 3000 becomes "0003000"; values from 0 to 9999999
        // fill exactly the seven slots copied below.
        byte[] digits = String.format("%07d", timeout).getBytes();
        byte[] command = new byte[] {
                -1, 77, 13, 56, 54, 49, 48, 48, 49, digits[0],
                digits[1], digits[2], digits[3], digits[4], digits[5], digits[6],
                46
        };
        // Sends all 17 bytes: the fixed prefix, the seven digits and one final byte.
        int result = smartPosJni.sdkQRScaSendData(command, 17);
        if (result < 0)
            return result;
        byte[] reply = new byte[50];
        long startTime = System.currentTimeMillis();
        while (true) {
            result = smartPosJni.sdkQRScaReadData(reply, 15);
            long now = System.currentTimeMillis();
            if (result != 0) {
                if (result < 0)
                    break;
                // Success needs a full 15-byte reply with the expected first four bytes; any other
                // reply returns its byte count.
                if (reply[0] == 56 && reply[1] == 54 && reply[2] == 49 && reply[3] == 48 && result == 15) {
                    result = 0;
                    break;
                }
                break;
            }
            // A silent 100 ms also ends with 0, the result of the last empty read, the same value
            // as success.
            if (now - startTime >= 100L)
                break;
        }
        return result;
    }
    /** Sends the start command, then polls for QR scan data like QRreciveData */
    public int QRstartDecdingAndReciveData(int timeoutMs, byte[] buffer, int[] length) {
        int result;
        // Only the first three bytes of this 20-byte array are sent.
        byte[] command = new byte[20];
        command[0] = -1;
        command[1] = 84;
        command[2] = 13;
        result = smartPosJni.sdkQRScaSendData(command, 3);
        if (result < 0)
            return result;
        long startTime = System.currentTimeMillis();
        // From here on it behaves exactly like QRreciveData, with the same return values and stop
        // handling.
        this.decoding = true;
        while (true) {
            result = smartPosJni.sdkQRScaReadData(buffer, 1024);
            if (result > 0) {
                length[0] = result;
                result = 0;
                break;
            }
            if (result < 0)
                break;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
            long now = System.currentTimeMillis();
            if (timeoutMs != 0 && now - startTime >= timeoutMs)
                break;
            if (!this.decoding)
                break;
        }
        return result;
    }
    /** Start decoding */
    public int QRstartDecoding() {
        byte[] command = new byte[] { -1, 84, 13 };
        int result = smartPosJni.sdkQRScaSendData(command, 3);
        if (result < 0)
            return result;
        // Any non-negative send result is reported as 0.
        return 0;
    }
    /** Stop decoding */
    public int QRstopDecoding() {
        byte[] command = new byte[] { -1, 85, 13 };
        int result = smartPosJni.sdkQRScaSendData(command, 3);
        // Cleared even if the send fails, so a running poll loop still stops.
        this.decoding = false;
        if (result < 0)
            return result;
        return 0;
    }
}

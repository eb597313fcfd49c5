/*
 * Runs a background loop that reads reply frames from an opened connection's IN endpoint and hands
 * each one to UsbHandler.setRecvBytes. Frames are 02, a two-byte big-endian length, the data and
 * an LRC byte; chunks of up to packSize bytes are gathered in rbuff until the whole frame is in. A
 * good LRC delivers only the data, while a bad header, length or LRC delivers {-1}. start spawns
 * the thread and stop clears the run flag.
 */
package com.fentavel.sdk.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;
import android.util.Log;

import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.util.Arrays;

public class UsbReader implements Runnable {

    private UsbEndpoint epIn;
    private UsbDeviceConnection connection;
    private UsbHandler handler;
    private volatile boolean runing = false;
    private static String TAG = UsbReader.class.getSimpleName();
    /**
     * Holds one frame, so data longer than 2044 bytes is rejected.
     */
    private byte[] rbuff = new byte[2048];
    private int timeout = 1000;

    public UsbReader(UsbHandler handler, UsbEndpoint epIn, UsbDeviceConnection connection) {
        this.epIn = epIn;
        this.connection = connection;
        this.handler = handler;
    }

    private boolean isReady() {
        return this.handler != null && this.epIn != null && this.connection != null;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public boolean isRunning() {
        return this.runing;
    }

    @Override
    public void run() {
        // -19 matches Android's urgent-audio priority.
        android.os.Process.setThreadPriority(-19);
        // Read once, so later setter calls do not affect a running loop.
        int packetSize = this.handler.getPackSize();
        int timeOutTmp = getTimeout();
        while (runing && isReady()) {
            try {
                int offset = 0;
                // Ends when a read returns 0 or less, such as on a timeout; the outer loop then
                // sleeps 10 ms and reads again until runing is cleared.
                while (true) {
                    int readSize = Math.min(packetSize, rbuff.length - offset);
                    int cnt = connection.bulkTransfer(epIn, rbuff, offset, readSize, timeOutTmp);
                    if (cnt <= 0) {
                        break;
                    }

                    // A bad header leaves offset at 0, so the next read overwrites the buffer from
                    // the start.
                    if (rbuff[0] != 2) {
                        LogUtils.d(TAG, "head error, " + rbuff[0]);
                        this.handler.setRecvBytes(new byte[]{-1});
                        continue;
                    }
                    // Big-endian: bytes 01 00 give 256.
                    int len = (rbuff[1] & 0xFF) * 256;
                    len += (rbuff[2] & 0xFF);

                    if (len + 4 > rbuff.length) {
                        LogUtils.d(TAG, "length error, " + len);
                        this.handler.setRecvBytes(new byte[]{-1});
                        offset = 0;
                        continue;
                    }

                    offset += cnt;
                    // With len 100 and packSize 64 the frame needs 104 bytes, which takes two
                    // reads of 64; bytes past the frame are then dropped.
                    if (offset < len + 4) {
                        continue;
                    }

                    // lrc covers both length bytes and the data
                    byte tmpL = rbuff[1];

                    for (int i = 2; i < len + 3; i++) {
                        tmpL ^= rbuff[i];
                    }
                    LogUtils.d("Usb read <==", StringUtils.convertBytesToHex(Arrays.copyOfRange(rbuff, 0, len + 4)));
                    //lrc check
                    if (tmpL == rbuff[len + 3]) {
                        // Frame 02 00 02 01 02 01 passes because 00^02^01^02 = 01, and only the
                        // data 01 02 is delivered.
                        handler.setRecvBytes(Arrays.copyOfRange(rbuff, 3, len + 3));
                    } else {
                        LogUtils.d(TAG, "lrc error");
                        this.handler.setRecvBytes(new byte[]{-1});
                    }
                    offset = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
            SystemClock.sleep(10);
        }
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Reallocates the buffer that stop clears, then starts a new thread on each call.
     */
    public void start() {
        if (this.rbuff == null) {
            this.rbuff = new byte[2048];
        }
        this.runing = true;
        new Thread(this).start();
    }

    public void stop() {
        this.runing = false;
        if (this.rbuff != null) {
            this.rbuff = null;
        }
    }
    
}

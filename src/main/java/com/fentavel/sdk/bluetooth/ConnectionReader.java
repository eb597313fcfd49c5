/*
 * Runs on its own daemon thread, started by start(). It blocks on the stream and resynchronises by
 * skipping bytes until it sees 02. Each valid frame is passed to the manager on this thread.
 */
package com.fentavel.sdk.bluetooth;

import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the reader's frames (02, two-byte big-endian length, data, LRC over the length and the
 * data) and hands each frame's data as hex to BluetoothManager.handleResponse. A frame with a
 * wrong LRC is dropped. The end of the stream ends the connection.
 */
class ConnectionReader implements Runnable {
    private static final String TAG = "ConnectionReader";

    private final BluetoothManager manager;
    private final InputStream in;
    private volatile boolean running = true;

    ConnectionReader(BluetoothManager manager, InputStream in) {
        this.manager = manager;
        this.in = in;
    }

    @Override
    public void run() {
        try {
            while (running) {
                int start = in.read();
                if (start < 0) break;
                // Bytes outside a frame are ignored, so the next 02 starts a frame.
                if (start != 0x02) continue;
                int high = readByte();
                int low = readByte();
                // Example: length bytes 01 02 give 258 data bytes. At most 65535.
                byte[] data = new byte[high << 8 | low];
                // Example: the frame 02 00 03 AA BB CC needs LRC 00^03^AA^BB^CC = DE.
                int lrc = high ^ low;
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) readByte();
                    // The mask keeps the LRC within 0..255, since a byte above 7F would otherwise
                    // sign-extend.
                    lrc ^= data[i] & 0xFF;
                }
                // After a bad LRC the loop looks for the next 02. Nothing is reported for the
                // dropped frame.
                if (readByte() != lrc) {
                    LogUtils.d(TAG, "lrc error");
                    continue;
                }
                String hex = StringUtils.convertBytesToHex(data);
                LogUtils.d("SPP recv <==", hex);
                manager.handleResponse(hex);
            }
        } catch (IOException e) {
            LogUtils.d(TAG, "read ended: " + e.getMessage());
        }
        // After stop() the manager is already ending the connection, so disconnect is called only
        // when the stream ended by itself.
        if (running) {
            manager.disconnect();
        }
    }

    private int readByte() throws IOException {
        int b = in.read();
        // An end of stream in the middle of a frame becomes an IOException, so it is handled like
        // any read failure.
        if (b < 0) throw new IOException("end of stream");
        return b;
    }

    void start() {
        Thread thread = new Thread(this, "bluetooth-reader");
        // A daemon thread does not keep the VM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Reading ends; closing the connection unblocks a pending read. */
    void stop() {
        running = false;
    }
}

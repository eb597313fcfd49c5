/*
 * Adapts a BluetoothSocket to BluetoothConnection by forwarding each call unchanged.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection over an RFCOMM BluetoothSocket.
 */
class RfcommConnection implements BluetoothConnection {

    private final BluetoothSocket socket;

    RfcommConnection(BluetoothSocket socket) {
        this.socket = socket;
    }

    @Override
    public void connect() throws IOException {
        // Blocks until the socket connects, or throws IOException.
        socket.connect();
    }

    @Override
    public InputStream inputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream outputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        // Closing the socket makes a read blocked on its input stream throw IOException, which
        // ends ConnectionReader's loop.
        socket.close();
    }
}

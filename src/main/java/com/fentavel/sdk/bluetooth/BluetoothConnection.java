/*
 * RfcommConnection implements it. ConnectionReader reads frames from inputStream, and close ends
 * the link.
 */
package com.fentavel.sdk.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte stream connection to the reader.
 */
interface BluetoothConnection {

    void connect() throws IOException;

    InputStream inputStream() throws IOException;

    OutputStream outputStream() throws IOException;

    void close() throws IOException;
}

// Stand-in for a Bluetooth POS card reader (not real firmware), on the far end of the RFCOMM socket the SDK
// opens, over Robolectric's Bluetooth shadows. It reads 02-length-data-LRC frames (a wrong LRC gets no answer)
// and answers the APDU envelopes (0154 contact, 5004 contactless) with "00", a two-byte length and the simulated card's response; a test's call
// sends it a status code or drops the link. As a device does, each createRfcommSocketToServiceRecord gives a new socket
// (Robolectric's own shadow hands back one cached socket). Needs
// @Config(shadows = {BluetoothReader.ShadowReaderSocket.class, BluetoothReader.ShadowReaderDevice.class}).
package com.fentavel.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class BluetoothReader {
    private static volatile BluetoothReader connected;
    private static SimulatedCard card = SimulatedCard.fromFiles();

    private final OutputStream toApp;
    private final InputStream fromApp;

    private BluetoothReader(OutputStream toApp, InputStream fromApp) {
        this.toApp = toApp;
        this.fromApp = fromApp;
    }

    /** The reader on the socket connected last, or null. */
    public static BluetoothReader connected() {
        return connected;
    }

    /** Sends one frame carrying data (hex). */
    public synchronized void send(String hex) throws IOException {
        toApp.write(UsbPosReader.frame(SimulatedCard.hex(hex)));
        toApp.flush();
    }

    /** Stops taking what the app sends, as a link that dropped: the app's writes fail. */
    public void dropLink() throws IOException {
        fromApp.close();
    }

    private void serve() {
        try {
            while (true) {
                int start = fromApp.read();
                if (start < 0) return;
                if (start != 0x02) continue;
                int length = fromApp.read() << 8 | fromApp.read();
                byte[] data = new byte[length];
                for (int i = 0; i < length; i++) data[i] = (byte) fromApp.read();
                if ((byte) fromApp.read() != UsbPosReader.frame(data)[length + 3]) continue;
                String hex = toHex(data);
                if (hex.startsWith("0154") || hex.startsWith("5004")) {
                    int at = hex.startsWith("0154") ? 5 : 4;
                    byte[] response = card.transmit(Arrays.copyOfRange(data, at, data.length));
                    send(String.format("00%04X", response.length) + toHex(response));
                }
            }
        } catch (IOException e) {
            // the connection closed
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** Starts a reader on the far end of each socket the SDK connects. */
    @Implements(BluetoothSocket.class)
    public static class ShadowReaderSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() throws IOException {
            super.connect();
            BluetoothReader reader = new BluetoothReader(getInputStreamFeeder(), getOutputStreamSink());
            connected = reader;
            Thread thread = new Thread(reader::serve, "bluetooth-pos-reader");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Gives a new socket on each createRfcommSocketToServiceRecord, so a reconnect after a disconnect opens a fresh link. */
    @Implements(BluetoothDevice.class)
    public static class ShadowReaderDevice extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return Shadow.newInstanceOf(BluetoothSocket.class);
        }
    }
}

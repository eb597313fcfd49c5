// Stand-in for a USB POS card reader (not real firmware): vendor 0x0801, product 0x0005, interface 0 with
// interrupt IN and OUT endpoints, over Robolectric's USB shadows. It reassembles UsbHandler's padded packets
// into 02-length-data-LRC frames (the length in bytes; a frame whose LRC is wrong gets no answer) and answers
// the APDU envelopes (0154 contact, 5004 contactless, each with the APDU's own length) with "00", a two-byte
// length and the simulated card's response, in 64-byte packets. A test's call can queue any bytes.
// Needs @Config(shadows = {UsbPosReader.ShadowReaderConnection.class, UsbPosReader.RealTimeSleep.class}).
package com.fentavel.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.os.SystemClock;
import java.time.Duration;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

public class UsbPosReader {
    private static final SimulatedCard card = SimulatedCard.fromFiles();
    private static volatile ShadowReaderConnection current;

    /** The reader as the USB host lists it; plugged in with or without permission. */
    public static UsbDevice plugIn(Context context, boolean permission) {
        UsbInterface reader = new UsbInterface(0, 0, "POS", UsbConstants.USB_CLASS_HID, 0, 0);
        reader.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "POS", 0, 0);
        configuration.setInterfaces(new Parcelable[]{reader});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x0801, 0x0005, 0, 0, 0, "POS", "Card reader",
                "1.0", new UsbConfiguration[]{configuration}, "SN2", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Queues bytes for the app on the connection opened last, in 64-byte packets, as they are: a test's call. */
    public static void sendRaw(byte[] bytes) {
        current.sendRaw(bytes);
    }

    /** 02, the two-byte length, the data and the LRC over length and data: the frame both POS readers speak. */
    static byte[] frame(byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = 0x02;
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        byte lrc = (byte) (frame[1] ^ frame[2]);
        for (int i = 0; i < data.length; i++) {
            frame[3 + i] = data[i];
            lrc ^= data[i];
        }
        frame[frame.length - 1] = lrc;
        return frame;
    }

    /** Interrupt OUT goes to the reader; interrupt IN returns its packets in order. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowReaderConnection extends UsbCardReader.ShadowCcidConnection {
        private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();

        public ShadowReaderConnection() {
            current = this;
        }

        void sendRaw(byte[] bytes) {
            for (int i = 0; i < bytes.length; i += 64) answers.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 64)));
        }

        /** Takes the complete frames out of what the app sent, skipping the zero padding, and answers them. */
        @Override
        protected synchronized void received(byte[] packet) {
            fromApp.write(packet, 0, packet.length);
            byte[] buffer = fromApp.toByteArray();
            int at = 0;
            while (true) {
                while (at < buffer.length && buffer[at] != 0x02) at++;
                if (buffer.length - at < 3) break;
                int length = (buffer[at + 1] & 0xFF) << 8 | (buffer[at + 2] & 0xFF);
                if (buffer.length - at < length + 4) break;
                byte[] data = Arrays.copyOfRange(buffer, at + 3, at + 3 + length);
                if (frame(data)[length + 3] == buffer[at + 3 + length]) answer(data);
                at += length + 4;
            }
            fromApp.reset();
            fromApp.write(buffer, at, buffer.length - at);
        }

        /** An envelope: 0154, the slot and a two-byte length (contact) or 5004 and the length (contactless), then the APDU. */
        private void answer(byte[] data) {
            boolean contact = data.length > 5 && data[0] == 0x01 && data[1] == 0x54;
            boolean contactless = data.length > 4 && data[0] == 0x50 && data[1] == 0x04;
            if (!contact && !contactless) return;
            int start = contact ? 5 : 4;
            int length = (data[start - 2] & 0xFF) << 8 | (data[start - 1] & 0xFF);
            byte[] response = card.transmit(Arrays.copyOfRange(data, start, start + length));
            byte[] reply = new byte[3 + response.length];
            reply[1] = (byte) (response.length >> 8);
            reply[2] = (byte) response.length;
            System.arraycopy(response, 0, reply, 3, response.length);
            sendRaw(frame(reply));
        }
    }

    /** SystemClock.sleep that takes real time, as on a device: UsbHandler polls the reader's answers with it. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealTimeSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            advanceBy(Duration.ofMillis(millis));
        }
    }
}

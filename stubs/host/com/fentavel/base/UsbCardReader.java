// Stand-in for a USB CCID smart card reader holding the simulated card (not a real reader): a device with one
// CCID interface and bulk IN/OUT endpoints over Robolectric's USB shadows. Each PC_to_RDR_XfrBlock sent to it
// is answered with an RDR_to_PC_DataBlock carrying the card's response, a signature after a time extension. Needs
// @Config(shadows = UsbCardReader.ShadowCcidConnection.class).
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
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

public class UsbCardReader {
    private static SimulatedCard card;
    private static UsbDevice device;

    /** Plugs the reader into the USB host with permission granted; card is what it holds. */
    public static void plugIn(Context context, SimulatedCard card) {
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CCID", 0, 0);
        configuration.setInterfaces(new Parcelable[]{ccid});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x076b, 0x3031, 0, 0, 0, "Reader", "CCID reader",
                "1.0", new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        UsbCardReader.card = card;
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    public static void unplug(Context context) {
        if (device != null) shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
        device = null;
    }

    /** The reader's answer to one bulk OUT frame. */
    static byte[] answer(byte[] frame) {
        int length = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF) << 16 | (frame[4] & 0xFF) << 24;
        // Every command other than PC_to_RDR_XfrBlock gets an empty RDR_to_PC_DataBlock in this
        // stub, unlike a CCID reader, which answers PC_to_RDR_IccPowerOn with the card's ATR in
        // the data block and PC_to_RDR_GetSlotStatus with an RDR_to_PC_SlotStatus message.
        byte[] response = frame[0] == 0x6F
                ? card.transmit(Arrays.copyOfRange(frame, 10, 10 + length))
                : new byte[0];
        byte[] block = new byte[10 + response.length];
        block[0] = (byte) 0x80;
        for (int i = 0; i < 4; i++) block[1 + i] = (byte) (response.length >> (8 * i));
        block[5] = frame[5];
        block[6] = frame[6];
        System.arraycopy(response, 0, block, 10, response.length);
        return block;
    }

    /** Bulk OUT goes to the reader; bulk IN returns the reader's answers in order (UsbPosReader's connection too). */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowCcidConnection extends ShadowUsbDeviceConnection {
        protected final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

        /** What the device does with what is sent to it: the CCID reader answers each frame; a signature takes
         *  time, so it asks for a time extension (bStatus 0x80, no data) first. */
        protected void received(byte[] packet) {
            if (packet[0] == 0x6F && packet.length > 11 && packet[11] == 0x2A)
                answers.add(new byte[]{(byte) 0x80, 0, 0, 0, 0, packet[5], packet[6], (byte) 0x80, 1, 0});
            answers.add(answer(packet));
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                received(Arrays.copyOfRange(buffer, offset, offset + length));
                return length;
            }
            try {
                byte[] answer = answers.poll(timeout <= 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS);
                if (answer == null) return -1;
                int n = Math.min(length, answer.length);
                System.arraycopy(answer, 0, buffer, offset, n);
                return n;
            } catch (InterruptedException e) {
                return -1;
            }
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}

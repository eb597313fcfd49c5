/*
 * Robolectric tests of UsbHandler with the UsbPosReader shadows installed. plugIn attaches a
 * reader to the UsbManager, and sendRaw hands the handler a frame as if the reader had sent it.
 * connect, send, recv and the APDU calls are then checked against the codes and bytes they return.
 * The handler comes from getInstance and is closed after every test, so no connection carries into
 * the next one.
 */
package com.fentavel.sdk.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import com.fentavel.base.SmartPosJni;
import com.fentavel.base.UsbPosReader;
import com.fentavel.sdk.util.StringUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPosReader.ShadowReaderConnection.class, UsbPosReader.RealTimeSleep.class})
public class UsbHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbHandler handler = UsbHandler.getInstance(SmartPosJni.getInstance()).setContext(app).init();

    @After
    public void close() {
        handler.close();
    }

    @Test
    public void connectReportsAMissingReaderAMissingPermissionAndSuccess() {
        // connect gives NO_USB_DEVICE before plugIn and NO_PERMISSION after a plug-in without
        // permission. It gives OK once UsbManager grants the device, and HAS_CONNECTED when called
        // again while still connected.
        assertEquals(USBConstants.USB_NO_USB_DEVICE, handler.connect());
        UsbDevice device = UsbPosReader.plugIn(app, false);
        handler.checkPermission();
        assertEquals(USBConstants.USB_NO_PERMISSION, handler.connect());
        app.getSystemService(UsbManager.class).grantPermission(device);
        assertEquals(USBConstants.USB_STATUS_OK, handler.connect());
        assertEquals(USBConstants.USB_HAS_CONNECTED, handler.connect());
    }

    @Test
    public void apdusGoToTheCardAndABadFrameArrivesAsTheErrorByte() {
        UsbPosReader.plugIn(app, true);
        assertEquals(USBConstants.USB_STATUS_OK, handler.connect());
        assertEquals("010302029000", handler.icExchangeAPDU("00A4040010A000000748464A492D546178436F7265"));
        // The contactless path returns its hex in lower case, so the expected string is lower case
        // too.
        assertEquals("6a82", handler.rfExchangeAPDU("00A4040002A000"));
        assertTrue(handler.send(new byte[0]));
        // This frame matches the good reply of the next test except for its last byte. 0x48 is the
        // XOR of 0x00, 0x01 and 0x49, and 0x00 is not. recv answers this frame with the single
        // byte -1.
        byte[] bad = {0x02, 0x00, 0x01, 0x49, 0x00};
        UsbPosReader.sendRaw(bad);
        assertArrayEquals(new byte[]{-1}, handler.recv(1000));
    }

    @Test
    public void recvWaitsAfterEachResendAndARestartedReaderReadsAgain() throws Exception {
        UsbDevice device = UsbPosReader.plugIn(app, true);
        assertEquals(USBConstants.USB_STATUS_OK, handler.connect());
        byte[] reply = {0x02, 0x00, 0x01, 0x49, 0x48};
        assertTrue(handler.send(new byte[]{0x02, 0x00, 0x00, 0x00}));
        // The reply arrives about 600 ms after send, past the 400 ms given to recv, and recv still
        // returns its payload 0x49.
        new Thread(() -> {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
            }
            UsbPosReader.sendRaw(reply);
        }).start();
        assertArrayEquals(new byte[]{0x49}, handler.recv(400));

        UsbDeviceConnection connection = app.getSystemService(UsbManager.class).openDevice(device);
        UsbReader reader = new UsbReader(handler, device.getInterface(0).getEndpoint(1), connection);
        reader.setTimeout(100);
        reader.start();
        reader.stop();
        // Sleeping longer than the 100 ms read timeout gives the first run time to finish after
        // stop. The read below then checks that a restarted reader still delivers frames.
        Thread.sleep(300);
        reader.start();
        handler.send(new byte[0]);
        UsbPosReader.sendRaw(reply);
        assertArrayEquals(new byte[]{0x49}, handler.recv(1000));
        reader.stop();
    }

    @Test
    public void framesCountBytesSoLeLongApdusAndCipherCodeCommandsAreAnswered() throws Exception {
        UsbPosReader.plugIn(app, true);
        assertEquals(USBConstants.USB_STATUS_OK, handler.connect());
        assertEquals("0000029000", handler.getDataWithCipherCode("015400000C00A4040007A0000000030100"));
        byte[] der = Files.readAllBytes(new File("stubs/card/card.der").toPath());
        // 00B0000010 asks for 0x10 = 16 bytes, so the answer is the first 16 bytes of card.der
        // followed by 9000.
        assertEquals(StringUtils.convertBytesToHex(Arrays.copyOf(der, 16)) + "9000", handler.icExchangeAPDU("00B0000010"));
        String signature = handler.icExchangeAPDU("002A9E9A64" + "11".repeat(100));
        // Lc 0x64 sends 100 data bytes. 256 data bytes plus the two-byte status word come back:
        // 258 bytes, or 516 hex digits, which is more than a one-byte length can frame.
        assertEquals(2 * (256 + 2), signature.length());
        assertTrue(signature.endsWith("9000"));
    }

    @Test
    public void aDetachBroadcastClosesTheConnection() {
        UsbPosReader.plugIn(app, true);
        assertEquals(USBConstants.USB_STATUS_OK, handler.connect());
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // The detach broadcast is delivered only when the main looper runs its queue, so idle()
        // must come before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(handler.isConnected());
        assertNull(handler.icExchangeAPDU("00A4040002A000"));
    }
}

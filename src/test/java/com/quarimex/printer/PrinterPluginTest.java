package com.quarimex.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import com.fentavel.base.SmartPosJni;
import com.fentavel.base.UsbCardReader;
import com.getcapacitor.HostRunner;
import com.quarimex.esir.MainActivity;
import com.quarimex.lpfr.invoice.QrCode;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCardReader.ShadowCcidConnection.class)
public class PrinterPluginTest {
    private final HostRunner host = new HostRunner();
    private final SmartPosJni device = SmartPosJni.getInstance();
    private MainActivity activity;

    @Before
    public void open() {
        activity = host.open().get();
    }

    @After
    public void refill() {
        device.setOutOfPaper(false);
    }

    private JSONObject print(JSONObject options) throws Exception {
        return new JSONObject(host.answer(activity, new JSONObject().put("plugin", "Printer").put("method", "print")
                .put("options", options).toString()));
    }

    private static boolean dark(Bitmap page, int x, int y) {
        return Color.red(page.getPixel(x, y)) < 128;
    }

    private static boolean darkRun(Bitmap page, int x, int y) {
        for (int i = x; i < x + 29; i++) {
            if (!dark(page, i, y)) return false;
        }
        return true;
    }

    @Test
    public void aReceiptWithABoldLineAndAQrCodeIsPrintedOnOnePage() throws Exception {
        String qr = Base64.getEncoder().encodeToString(QrCode.INSTANCE.gif("https://verify.sandbox.invalid/v/?vl=abc"));
        JSONObject answer = print(new JSONObject().put("text", "\u0002FISCAL INVOICE\nHleb          120,00\n\u0001\nHvala").put("qrCode", qr));
        assertTrue(answer.toString(), answer.getJSONObject("result").getBoolean("success"));
        byte[] png = Files.readAllBytes(device.lastPage().toPath());
        Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(384, page.getWidth());
        // the 360 px QR block, centred: its finder patterns' edges are dark runs at x 12 and x 371
        int top = -1, bottom = -1;
        for (int y = 0; y < page.getHeight(); y++) {
            if (darkRun(page, 12, y) && !dark(page, 11, y)) {
                if (top < 0 && darkRun(page, 343, y) && !dark(page, 372, y)) top = y;
                if (top >= 0) bottom = y;
            }
        }
        assertTrue(top > 0);
        assertEquals(360, bottom - top + 1, 2);
        // the bold line is centred above it, the plain line starts at the left edge
        int left = 384, right = 0, plainLeft = 384;
        for (int y = 0; y < top; y++) {
            for (int x = 0; x < 384; x++) {
                if (!dark(page, x, y)) continue;
                if (y < top / 2) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                } else {
                    plainLeft = Math.min(plainLeft, x);
                }
            }
        }
        assertTrue(left > 40 && Math.abs((384 - 1 - right) - left) <= 12);
        assertTrue(plainLeft < 12);
        boolean textBelow = false;
        for (int y = bottom + 1; y < page.getHeight(); y++) {
            for (int x = 0; x < 100; x++) textBelow |= dark(page, x, y);
        }
        assertTrue(textBelow);
    }

    @Test
    public void outOfPaperOrNoTextIsRefusedAndNothingIsPrinted() throws Exception {
        File before = device.lastPage();
        device.setOutOfPaper(true);
        assertEquals("OUT_OF_PAPER", print(new JSONObject().put("text", "Hleb")).getString("error"));
        assertEquals("text required", print(new JSONObject()).getString("error"));
        assertEquals(before, device.lastPage());
    }
}

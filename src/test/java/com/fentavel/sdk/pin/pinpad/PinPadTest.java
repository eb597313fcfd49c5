package com.fentavel.sdk.pin.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.pin.PinAlgorithmMode;
import com.fentavel.sdk.pin.PinMacTypeEnum;
import com.fentavel.sdk.pin.PinWorkKeyTypeEnum;
import com.fentavel.sdk.util.MessageDigestUtils;
import com.fentavel.sdk.util.StringUtils;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinPadTest {
    private static final byte[] MASTER = StringUtils.convertHexToBytes("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] PIN_KEY = StringUtils.convertHexToBytes("1111111111111111A2A2A2A2A2A2A2A2");
    private static final byte[] MAC_KEY = StringUtils.convertHexToBytes("3333333333333333");
    private static final byte[] DATA_KEY = StringUtils.convertHexToBytes("4444444444444444B5B5B5B5B5B5B5B5");

    private final Application app = RuntimeEnvironment.getApplication();
    private final PinPadManager pad = PinPadManager.getInstance(SmartPosJni.getInstance());
    private final List<Object> results = new ArrayList<>();
    private final PinPadManager.OnPinPadInputListener listener = new PinPadManager.OnPinPadInputListener() {
        @Override
        public void onSuccess(byte[] pinBlock) {
            results.add(pinBlock);
        }

        @Override
        public void onError(int code) {
            results.add(code);
        }
    };

    @Before
    public void loadKeys() {
        assertEquals(0, pad.pinPadUpMastKey(1, MASTER, (byte) 0));
        assertEquals(0, pad.pinPadUpPlainWorkKey(1, MASTER, PIN_KEY, MAC_KEY, DATA_KEY));
    }

    @After
    public void closeInput() {
        pad.closeInputPin();
    }

    private PinPadPasswordActivity startOnlinePin() {
        pad.inputOnlinePin(app, (byte) 4, (byte) 6, 30, false, "4761739001010010", (byte) 1, PinAlgorithmMode.ISO9564FMT0, listener);
        return Robolectric.buildActivity(PinPadPasswordActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Touches the middle of a key's cell: 0-9 the digit cells, 10 cancel, 11 confirm, -1 backspace. */
    private static void touch(PinPadKeyBoard keyBoard, int key) {
        float w = keyBoard.getWidth(), h = keyBoard.getHeight();
        float x = key < 9 && key >= 0 ? (key % 3 + 0.5f) * w / 4 : key == 9 ? w / 2 : key == 10 ? w / 8 : w * 7 / 8;
        float y = key < 9 && key >= 0 ? (key / 3 + 0.5f) * h / 4 : key == -1 ? h / 4 : h * 7 / 8;
        keyBoard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        keyBoard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(PinPadPasswordActivity screen, String digits) {
        for (char c : digits.toCharArray()) {
            for (int key = 0; key < 10; key++) {
                if (pad.randomNumbers[key] == c - '0') touch(screen.keyBoard, key);
            }
        }
    }

    private static byte[] tripleDes(int mode, byte[] key16, byte[] data) throws Exception {
        byte[] key24 = new byte[24];
        System.arraycopy(key16, 0, key24, 0, 16);
        System.arraycopy(key16, 0, key24, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key24, "DESede"));
        return c.doFinal(data);
    }

    @Test
    public void anOnlinePinTypedOnTheScreenGivesTheIso0BlockUnderThePinKey() throws Exception {
        PinPadPasswordActivity screen = startOnlinePin();
        type(screen, "1234");
        touch(screen.keyBoard, 11);
        assertTrue(screen.isFinishing());
        byte[] clear = tripleDes(Cipher.DECRYPT_MODE, PIN_KEY, (byte[]) results.get(0));
        byte[] pinField = StringUtils.convertHexToBytes("041234FFFFFFFFFF");
        byte[] panField = StringUtils.convertHexToBytes("0000173900101001");
        for (int i = 0; i < 8; i++) assertEquals(pinField[i] ^ panField[i], clear[i]);
    }

    @Test
    public void offlineAndDukptEntriesKeepThePinForTheCardAndTheDukptKey() throws Exception {
        pad.inputOfflinePin(app, (byte) 4, (byte) 6, 30, false, listener);
        PinPadPasswordActivity screen = Robolectric.buildActivity(PinPadPasswordActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("ENTER OFFLINE PIN:", screen.titleView.getText().toString());
        type(screen, "4321");
        touch(screen.keyBoard, 11);
        assertEquals(0, ((byte[]) results.remove(0)).length);
        byte[] offline = new byte[8];
        assertEquals(0, pad.pedOffinePlaintextPin(com.fentavel.sdk.card.CardSlotNoEnum.SDK_ICC_USERCARD, offline));
        assertEquals("244321ffffffffff", StringUtils.convertBytesToHex(offline));

        byte[] check = new byte[8];
        assertEquals(0, pad.pinPadUpMastKey(2, PIN_KEY, (byte) 0));
        assertEquals(0, pad.pinPadUpDukpt(1, StringUtils.convertHexToBytes("FFFF9876543210E00000"), (byte) 2, check));
        assertArrayEquals(tripleDes(Cipher.ENCRYPT_MODE, PIN_KEY, new byte[8]), check);
        byte[] ksn = new byte[10];
        pad.inputOnlinePinByDukpt(app, (byte) 4, (byte) 6, 30, false, "4761739001010010", (byte) 2, PinAlgorithmMode.ISO9564FMT0, listener, ksn);
        screen = Robolectric.buildActivity(PinPadPasswordActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        type(screen, "1234");
        touch(screen.keyBoard, 11);
        byte[] clear = tripleDes(Cipher.DECRYPT_MODE, PIN_KEY, (byte[]) results.get(0));
        assertEquals("041234ffffffffff", StringUtils.convertBytesToHex(xor(clear, StringUtils.convertHexToBytes("0000173900101001"))));
        assertEquals("ffff9876543210e00000", StringUtils.convertBytesToHex(ksn));
    }

    @Test
    public void tooShortAPinIsRefusedAndCancelOrBackEndsTheEntryWithAnError() {
        PinPadPasswordActivity screen = startOnlinePin();
        type(screen, "1235");
        touch(screen.keyBoard, -1);
        assertEquals("123", screen.pinView.getPin());
        touch(screen.keyBoard, 11);
        assertTrue(results.isEmpty());
        assertFalse(screen.isFinishing());
        touch(screen.keyBoard, 10);
        assertEquals(List.of(PinPadPasswordActivity.CANCELLED), results);
        assertTrue(screen.isFinishing());
        PinPadPasswordActivity back = startOnlinePin();
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(PinPadPasswordActivity.CANCELLED, PinPadPasswordActivity.CANCELLED), results);
        assertTrue(back.isFinishing());
    }

    @Test
    public void theScreenDrawsItsTitleDotsAndKeyboard() {
        PinPadPasswordActivity screen = startOnlinePin();
        type(screen, "12");
        assertEquals("ENTER PIN:", screen.titleView.getText().toString());
        assertEquals("12", screen.pinView.getPin());
        PinPadKeyBoard keyBoard = screen.keyBoard;
        Bitmap drawn = Bitmap.createBitmap(keyBoard.getWidth(), keyBoard.getHeight(), Bitmap.Config.ARGB_8888);
        keyBoard.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(keyBoard.getWidth() / 8, keyBoard.getHeight() * 13 / 16));
        assertEquals(Color.parseColor("#0066FF"), drawn.getPixel(keyBoard.getWidth() * 7 / 8, keyBoard.getHeight() * 15 / 16));
    }

    @Test
    public void workKeysAreCheckedByTheDeviceAndServeItsCrypto() throws Exception {
        assertEquals(-1500, pad.pinPadUpPlainWorkKey(1, new byte[8], PIN_KEY, null, null));
        byte[] otherMaster = MASTER.clone();
        otherMaster[0] ^= 0x10; // not a DES parity bit
        assertEquals(SmartPosJni.PAD_CHECK_VALUE, pad.pinPadUpPlainWorkKey(1, otherMaster, PIN_KEY, null, null));
        byte[] data = StringUtils.convertHexToBytes("00112233445566778899AABBCCDDEEFF");
        byte[] encrypted = new byte[16];
        assertEquals(0, pad.pinPadEncryptData(1, PinWorkKeyTypeEnum.TDK, data, 16, encrypted));
        assertArrayEquals(tripleDes(Cipher.ENCRYPT_MODE, DATA_KEY, data), encrypted);
        byte[] decrypted = new byte[16];
        assertEquals(0, pad.pinPadDecryptData(1, PinWorkKeyTypeEnum.TDK, encrypted, 16, decrypted));
        assertArrayEquals(data, decrypted);
        byte[] mac = new byte[8];
        assertEquals(0, pad.pinPadMac(1, PinMacTypeEnum.X99, data, 16, mac));
        assertArrayEquals(MessageDigestUtils.encodeTripleDES(xor(tripleDes(Cipher.ENCRYPT_MODE, widen(MAC_KEY), java.util.Arrays.copyOf(data, 8)), java.util.Arrays.copyOfRange(data, 8, 16)), widen(MAC_KEY)), mac);
        byte[] first = new byte[8], second = new byte[8];
        assertEquals(0, pad.pinPadGetRandom(first));
        pad.pinPadGetRandom(second);
        assertNotEquals(StringUtils.convertBytesToHex(first), StringUtils.convertBytesToHex(second));
    }

    private static byte[] widen(byte[] key8) {
        byte[] key = java.util.Arrays.copyOf(key8, 16);
        System.arraycopy(key8, 0, key, 8, 8);
        return key;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[8];
        for (int i = 0; i < 8; i++) out[i] = (byte) (a[i] ^ b[i]);
        return out;
    }
}

// Stand-in for the terminal's native library (the device itself, not the real driver): the SDK's calls
// answered plainly. ICC slots hold simulated cards (SAM1: the TaxCore card of stubs/card); the printer
// saves each page as a PNG in the folder of the setting stub.printer.dir; the PIN pad keeps its keys and
// computes with the JDK's 3DES and BouncyCastle's SM4 (DUKPT plainly: the loaded key as is, the KSN counted
// up); the other readers hold a card only when a test puts one there.
package com.fentavel.base;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class SmartPosJni {
    /** An empty slot or a card that is not powered. */
    public static final int ERR_NO_CARD = -2101;
    public static final int ERR_NO_DEVICE = -1;
    public static final int PRINTER_OUT_OF_PAPER = -1403;

    private static SmartPosJni instance;

    private boolean poweredOn;
    private final SimulatedCard[] iccSlots = new SimulatedCard[4];
    private final boolean[] iccPowered = new boolean[4];
    private volatile boolean outOfPaper = Boolean.getBoolean("stub.printer.outOfPaper");
    private int pages;

    public static synchronized SmartPosJni getInstance() {
        if (instance == null) {
            instance = new SmartPosJni();
            instance.iccSlots[1] = SimulatedCard.fromFiles();
        }
        return instance;
    }

    // ---- system ----

    /** The firmware version can be read only once the device is powered on. */
    public synchronized int sdkSysGetFirmwareVer(String[] version) {
        if (!poweredOn) return ERR_NO_DEVICE;
        version[0] = "V1.0.0";
        return 0;
    }

    public synchronized int sdkSysPowerOn() {
        poweredOn = true;
        return 0;
    }

    public int sdkSysSetUartSpeed(int speed) {
        return speed > 0 ? 0 : ERR_NO_DEVICE;
    }

    public synchronized int sdkSysInit() {
        return poweredOn ? 0 : ERR_NO_DEVICE;
    }

    // ---- IC card slots (0 user card, 1-3 SAM) ----

    /** A test's call: puts a card in a slot, or empties it with null. */
    public synchronized void insertIccCard(int slot, SimulatedCard card) {
        iccSlots[slot] = card;
        iccPowered[slot] = false;
    }

    /** A slot number the device does not have answers as an empty slot. */
    private boolean hasCard(byte slot) {
        return slot >= 0 && slot < iccSlots.length && iccSlots[slot] != null;
    }

    public synchronized int sdkIccCheckCard(byte slot) {
        return hasCard(slot) ? 0 : ERR_NO_CARD;
    }

    public synchronized int sdkIccCardReset(byte slot, byte[] atr, int[] atrLen) {
        if (!hasCard(slot)) return ERR_NO_CARD;
        byte[] answer = iccSlots[slot].powerOn();
        System.arraycopy(answer, 0, atr, 0, answer.length);
        atrLen[0] = answer.length;
        iccPowered[slot] = true;
        return 0;
    }

    public synchronized int sdkIccSendApdu(byte slot, byte[] command, int commandLen, byte[] response, int[] responseLen) {
        if (!hasCard(slot) || !iccPowered[slot]) return ERR_NO_CARD;
        byte[] answer = iccSlots[slot].transmit(Arrays.copyOf(command, commandLen));
        System.arraycopy(answer, 0, response, 0, answer.length);
        responseLen[0] = answer.length;
        return 0;
    }

    public synchronized int sdkIccCardPowerDown(byte slot) {
        if (slot < 0 || slot >= iccPowered.length) return ERR_NO_CARD;
        iccPowered[slot] = false;
        return 0;
    }

    // ---- printer ----

    /** A test's call, or the setting stub.printer.outOfPaper. */
    public void setOutOfPaper(boolean outOfPaper) {
        this.outOfPaper = outOfPaper;
    }

    public int sdkPrnGetStatus() {
        return outOfPaper ? PRINTER_OUT_OF_PAPER : 0;
    }

    /** Prints one laid-out page: saves it as page-N.png in the folder of stub.printer.dir. */
    public synchronized int sdkPrnPrintPage(Bitmap page) {
        if (outOfPaper) return PRINTER_OUT_OF_PAPER;
        File dir = new File(System.getProperty("stub.printer.dir", "target/printer"));
        dir.mkdirs();
        File file = new File(dir, "page-" + (++pages) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return ERR_NO_DEVICE;
        }
        return 0;
    }

    /** The last page printed, or null. */
    public synchronized File lastPage() {
        return pages == 0 ? null : new File(System.getProperty("stub.printer.dir", "target/printer"), "page-" + pages + ".png");
    }

    // ---- magnetic and contactless readers, ID card, firmware loader ----

    private byte[] swipedTracks;
    private byte[] rfUid;
    private String[] idCard;
    private byte[] idPhoto;
    private boolean refuseHandshake;
    private int announcedSize = -1;
    private int loadedSize;

    /** A test's call: a card swiped through the magnetic reader, read once. */
    public synchronized void swipeMagCard(byte[] tracks) {
        swipedTracks = tracks;
    }

    /** A test's call: a contactless card in the field (null takes it away). */
    public synchronized void putRfCard(byte[] uid) {
        rfUid = uid;
    }

    /** A test's call: an ID card in the reader (null takes it away). */
    public synchronized void insertIdCard(String cardId, String engName, String thaiName, byte[] photo) {
        idCard = cardId == null ? null : new String[]{cardId, engName, thaiName};
        idPhoto = photo;
    }

    /** A test's call: the device is switched off. */
    public synchronized void powerOff() {
        poweredOn = false;
    }

    /** A test's call: the firmware loader refuses the handshake. */
    public synchronized void refuseHandshake(boolean refuse) {
        refuseHandshake = refuse;
    }

    public synchronized int sdkMagRead(byte[] tracks, int[] len) {
        if (swipedTracks == null) return ERR_NO_CARD;
        System.arraycopy(swipedTracks, 0, tracks, 0, swipedTracks.length);
        len[0] = swipedTracks.length;
        swipedTracks = null;
        return 0;
    }

    public synchronized int sdkMagClose() {
        swipedTracks = null;
        return 0;
    }

    public synchronized int sdkRfDetect(byte[] uid, int[] len) {
        if (rfUid == null) return ERR_NO_CARD;
        System.arraycopy(rfUid, 0, uid, 0, rfUid.length);
        len[0] = rfUid.length;
        return 0;
    }

    public int sdkRfPowerDown() {
        return 0;
    }

    /** The ID card's number, English and Thai names as UTF-8 text; mode and apdu select nothing here. */
    public synchronized int sdkGetThailandIDInfo(byte mode, byte[] apdu, byte[] cardId, byte[] engName, byte[] thaiName) {
        if (idCard == null) return ERR_NO_CARD;
        byte[][] fields = {cardId, engName, thaiName};
        for (int i = 0; i < 3; i++) {
            byte[] text = idCard[i].getBytes(java.nio.charset.StandardCharsets.UTF_8);
            System.arraycopy(text, 0, fields[i], 0, Math.min(text.length, fields[i].length));
        }
        return 0;
    }

    public synchronized int sdkGetThailandIDInfoWithPhoto(byte mode, byte[] apdu, byte[] cardId, byte[] engName, byte[] thaiName, byte[] imageFile) {
        int ret = sdkGetThailandIDInfo(mode, apdu, cardId, engName, thaiName);
        if (ret == 0 && idPhoto != null) System.arraycopy(idPhoto, 0, imageFile, 0, Math.min(idPhoto.length, imageFile.length));
        return ret;
    }

    public synchronized int sdkJumpBootT() {
        announcedSize = -1;
        return poweredOn ? 0 : ERR_NO_DEVICE;
    }

    public synchronized int DeviceShakeHandT() {
        return refuseHandshake ? ERR_NO_DEVICE : 0;
    }

    public int sdkLoadTypeT() {
        return 0;
    }

    public synchronized int sdkLoadSizeT(int size) {
        announcedSize = size;
        loadedSize = 0;
        return size > 0 ? 0 : ERR_NO_DEVICE;
    }

    /** One chunk of the image; more than the announced size is refused. */
    public synchronized int sdkLoadDataT(int len, byte[] data) {
        if (announcedSize < 0 || loadedSize + len > announcedSize || len > data.length) return ERR_NO_DEVICE;
        loadedSize += len;
        return 0;
    }

    /** 0 when exactly the announced size arrived. */
    public synchronized int sdkCheckDataT() {
        return announcedSize >= 0 && loadedSize == announcedSize ? 0 : ERR_NO_DEVICE;
    }

    // ---- PIN pad: keys by index, PIN from the entry screen's key positions ----

    public static final int PAD_NO_KEY = -1501;
    public static final int PAD_CHECK_VALUE = -1502;
    public static final int PAD_BAD_LENGTH = -1503;
    public static final int PAD_NO_PIN = -1516;
    private static final byte[] STANDARD_KEYS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0};

    private final Map<Integer, byte[]> masterKeys = new HashMap<>();
    /** Work keys by master key index and PinWorkKeyTypeEnum type (1 PIN, 2 MAC, 3 data). */
    private final Map<Integer, byte[]> workKeys = new HashMap<>();
    private final Map<Integer, byte[]> sm4Keys = new HashMap<>();
    private final Map<Integer, byte[]> dukptKeys = new HashMap<>();
    private final Map<Integer, byte[]> dukptKsn = new HashMap<>();
    private byte[] keyMap = STANDARD_KEYS.clone();
    private String pin = "";
    private byte algorithmMode;
    private final SecureRandom random = new SecureRandom();

    public synchronized int sdkPadInputPin(byte minLen, byte maxLen, int timeout, byte flag) {
        pin = "";
        return minLen <= maxLen ? 0 : PAD_BAD_LENGTH;
    }

    /** A random order of the digits 0-9 for the entry screen's keys; the last slot stays 0. */
    public synchronized int sdkPadShowPINRandNum(byte[] keys) {
        List<Byte> digits = new ArrayList<>();
        for (byte d = 0; d < 10; d++) digits.add(d);
        Collections.shuffle(digits, random);
        keyMap = new byte[11];
        for (int i = 0; i < 10; i++) keyMap[i] = digits.get(i);
        System.arraycopy(keyMap, 0, keys, 0, 11);
        return 0;
    }

    /** The positions of the keys pressed, turned into the PIN through the current key map. */
    public synchronized int sdkPadSetPINIndex(byte[] positions, byte len) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (positions[i] < 0 || positions[i] > 9) return PAD_BAD_LENGTH;
            digits.append(keyMap[positions[i]]);
        }
        pin = digits.toString();
        keyMap = STANDARD_KEYS.clone();
        return 0;
    }

    public synchronized int sdkPadInputCancel() {
        pin = "";
        keyMap = STANDARD_KEYS.clone();
        return 0;
    }

    public int sdkPadClose() {
        return sdkPadInputCancel();
    }

    public synchronized int sdkPadKeyValueRead(byte[] readPin) {
        byte[] digits = pin.getBytes();
        System.arraycopy(digits, 0, readPin, 0, digits.length);
        return digits.length;
    }

    /** The ISO 9564 format 0 PIN block of the kept PIN and the card number, encrypted with the PIN key. */
    public synchronized int sdkPedInputPin(byte pinKeyIndex, byte[] cardNumber, byte mode, int timeoutMs, byte[] pinBlock) {
        byte[] key = workKeys.get(pinKeyIndex * 4 + 1);
        if (key == null) return PAD_NO_KEY;
        return pinBlock(key, cardNumber, pinBlock);
    }

    /** DUKPT, plainly: the loaded key as is, the KSN counted up after each PIN. */
    public synchronized int sdkPedDukptGetOnlinePin(byte keyIndex, byte mode, byte cardLen, byte[] cardNumber, int timeoutMs, byte[] pinBlock, byte[] ksn) {
        byte[] key = dukptKeys.get((int) keyIndex);
        if (key == null) return PAD_NO_KEY;
        int ret = pinBlock(key, cardNumber, pinBlock);
        if (ret == 0) nextKsn(keyIndex, ksn);
        return ret;
    }

    private int pinBlock(byte[] key, byte[] cardNumber, byte[] out) {
        if (pin.length() < 4 || pin.length() > 12) return PAD_NO_PIN;
        String pan = new String(cardNumber).trim();
        String account = ("000000000000" + pan.substring(0, Math.max(0, pan.length() - 1)));
        account = account.substring(account.length() - 12);
        byte[] pinField = hex(String.format("%02d", pin.length()) + (pin + "FFFFFFFFFFFFFF").substring(0, 14));
        byte[] panField = hex("0000" + account);
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) block[i] = (byte) (pinField[i] ^ panField[i]);
        System.arraycopy(cipher(key, block, true, false), 0, out, 0, 8);
        return 0;
    }

    /** Offline plaintext PIN: the kept PIN as an ISO 9564 format 2 block (what goes to the card). */
    public synchronized int sdkPedOfflinePlaintextPin(byte slot, byte[] result) {
        if (pin.length() < 4) return PAD_NO_PIN;
        byte[] block = hex(String.format("2%X", pin.length()) + (pin + "FFFFFFFFFFFFFF").substring(0, 14));
        System.arraycopy(block, 0, result, 0, 8);
        return 0;
    }

    /** Offline enciphered PIN: 7F, the format 2 block, the card's random number and padding, RSA-encrypted with the card's key (keyData: modulus; mode 0 exponent 3, else 65537). */
    public synchronized int sdkPedOfflineCiperPin(byte slot, byte[] keyData, byte[] randomData, byte mode, byte[] result) {
        byte[] block = new byte[8];
        int ret = sdkPedOfflinePlaintextPin(slot, block);
        if (ret != 0) return ret;
        byte[] data = new byte[keyData.length];
        random.nextBytes(data);
        data[0] = 0x7F;
        System.arraycopy(block, 0, data, 1, 8);
        System.arraycopy(randomData, 0, data, 9, 8);
        BigInteger modulus = new BigInteger(1, keyData);
        byte[] enciphered = new BigInteger(1, data).mod(modulus).modPow(BigInteger.valueOf(mode == 0 ? 3 : 65537), modulus).toByteArray();
        int n = Math.min(enciphered.length, keyData.length);
        System.arraycopy(enciphered, enciphered.length - n, result, keyData.length - n, n);
        return 0;
    }

    public synchronized int sdkPadUpMastKey(int keyId, byte[] masterKey, byte usage) {
        if (masterKey.length != 16) return PAD_BAD_LENGTH;
        masterKeys.put(keyId, masterKey.clone());
        return 0;
    }

    public synchronized int sdkPadUpEncrypedMastKey(int keyId, byte[] encrypted, byte originKeyId, byte usage) {
        byte[] origin = masterKeys.get((int) originKeyId);
        if (origin == null) return PAD_NO_KEY;
        if (encrypted.length != 16) return PAD_BAD_LENGTH;
        masterKeys.put(keyId, cipher(origin, encrypted, false, false));
        return 0;
    }

    /** Each key: 16 bytes encrypted with master key x, then the first 4 bytes of its check value; length 0 skips it. */
    public synchronized int sdkPadUpWorkKey(int x, byte[] pinKey, byte pinLen, byte[] macKey, byte macLen, byte[] dataKey, byte dataLen) {
        byte[] master = masterKeys.get(x);
        if (master == null) return PAD_NO_KEY;
        byte[][] records = {pinKey, macKey, dataKey};
        byte[] lengths = {pinLen, macLen, dataLen};
        byte[][] keys = new byte[3][];
        for (int i = 0; i < 3; i++) {
            if (lengths[i] == 0) continue;
            if (lengths[i] != 20) return PAD_BAD_LENGTH;
            keys[i] = cipher(master, Arrays.copyOf(records[i], 16), false, false);
            byte[] check = cipher(keys[i], new byte[8], true, false);
            if (!Arrays.equals(Arrays.copyOf(check, 4), Arrays.copyOfRange(records[i], 16, 20))) return PAD_CHECK_VALUE;
        }
        for (int i = 0; i < 3; i++) {
            if (keys[i] != null) workKeys.put(x * 4 + i + 1, keys[i]);
        }
        return 0;
    }

    /** A plain key: DES type (0) as the data key of keyId, SM4 type (1) for sdkPadSM4Encrypt. */
    public synchronized int sdkPadUpEncryptKey(int keyId, byte[] key, byte keyLen, byte encryptType) {
        if (keyLen != 16) return PAD_BAD_LENGTH;
        if (encryptType == 1) sm4Keys.put(keyId, Arrays.copyOf(key, 16));
        else workKeys.put(keyId * 4 + 3, Arrays.copyOf(key, 16));
        return 0;
    }

    public synchronized int sdkPadSetAlgorithmMode(byte mode) {
        algorithmMode = mode;
        return mode == 0 || mode == 1 ? 0 : PAD_BAD_LENGTH;
    }

    /** mode: the work key type, with 0x10 set to decrypt; ECB over len bytes, with SM4 once that algorithm mode is set. */
    public synchronized int sdkPadEncryptData(int keyId, byte mode, int len, byte[] in, byte[] out) {
        byte[] key = workKeys.get(keyId * 4 + (mode & 0x0F));
        if (key == null) return PAD_NO_KEY;
        if (len % (algorithmMode == 1 ? 16 : 8) != 0 || in.length < len) return PAD_BAD_LENGTH;
        byte[] data = Arrays.copyOf(in, len);
        byte[] result = algorithmMode == 1 ? sm4(key, data, (mode & 0x10) == 0) : cipher(key, data, (mode & 0x10) == 0, false);
        System.arraycopy(result, 0, out, 0, len);
        return 0;
    }

    /** The track data, zero-padded to outLen, encrypted with the data key (mode 0 ECB, 1 CBC). */
    public synchronized int sdkPadEncryptTrackData(int keyId, byte mode, byte[] track, byte outLen, byte[] out) {
        byte[] key = workKeys.get(keyId * 4 + 3);
        if (key == null) return PAD_NO_KEY;
        if (outLen % 8 != 0 || track.length > outLen) return PAD_BAD_LENGTH;
        System.arraycopy(cipher(key, Arrays.copyOf(track, outLen), true, mode == 1), 0, out, 0, outLen);
        return 0;
    }

    /** An 8-byte MAC with the MAC key of keyIndex: mode 0 CBC (X9.9), mode 1 the blocks XORed then encrypted. */
    public synchronized int sdkPadMac(int keyIndex, byte mode, byte[] data, int len, byte[] out) {
        byte[] key = workKeys.get(keyIndex * 4 + 2);
        return key == null ? PAD_NO_KEY : mac(key, mode, Arrays.copyOf(data, len), out);
    }

    private int mac(byte[] key, byte mode, byte[] data, byte[] out) {
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        byte[] mac;
        if (mode == 1) {
            byte[] xor = new byte[8];
            for (int i = 0; i < padded.length; i++) xor[i % 8] ^= padded[i];
            mac = cipher(key, xor, true, false);
        } else {
            byte[] cbc = cipher(key, padded, true, true);
            mac = Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
        }
        System.arraycopy(mac, 0, out, 0, 8);
        return 0;
    }

    public int sdkPadRandom(byte[] out) {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, out, 0, 8);
        return 0;
    }

    /** SM4 ECB with the SM4 key of keyIndex over whole 16-byte blocks. */
    public synchronized int sdkPadSM4Encrypt(byte keyIndex, byte[] in, byte[] out) {
        byte[] key = sm4Keys.get((int) keyIndex);
        if (key == null) return PAD_NO_KEY;
        if (in.length % 16 != 0) return PAD_BAD_LENGTH;
        System.arraycopy(sm4(key, in, true), 0, out, 0, in.length);
        return 0;
    }

    /** Binds the master key of keyIndex as the DUKPT key with the given KSN; gcred gets its check value. */
    public synchronized int sdkDownLoadDukptKey(int usage, byte keyIndex, byte[] ksn, byte[] gcred) {
        byte[] key = masterKeys.get((int) keyIndex);
        if (key == null) return PAD_NO_KEY;
        dukptKeys.put((int) keyIndex, key);
        dukptKsn.put((int) keyIndex, Arrays.copyOf(ksn, 10));
        System.arraycopy(cipher(key, new byte[8], true, false), 0, gcred, 0, 8);
        return 0;
    }

    public synchronized int sdkPadEncrypedDukptKey(int keyId, byte mode, byte[] clear, int clearLen, byte[] ksn, byte[] out) {
        byte[] key = dukptKeys.get(keyId);
        if (key == null) return PAD_NO_KEY;
        if (clearLen % 8 != 0) return PAD_BAD_LENGTH;
        System.arraycopy(cipher(key, Arrays.copyOf(clear, clearLen), (mode & 0x10) == 0, false), 0, out, 0, clearLen);
        nextKsn(keyId, ksn);
        return 0;
    }

    public synchronized int sdkDukptMac(int keyId, byte mode, byte[] input, int len, byte[] ksn, byte[] output) {
        byte[] key = dukptKeys.get(keyId);
        if (key == null) return PAD_NO_KEY;
        mac(key, mode, Arrays.copyOf(input, len), output);
        nextKsn(keyId, ksn);
        return 0;
    }

    /** ksn receives the KSN used; the stored one is counted up by one. */
    private void nextKsn(int keyId, byte[] ksn) {
        byte[] current = dukptKsn.get(keyId);
        System.arraycopy(current, 0, ksn, 0, Math.min(ksn.length, 10));
        byte[] next = current.clone();
        for (int i = 9; i >= 0 && ++next[i] == 0; i--) {
            // carry into the next byte
        }
        dukptKsn.put(keyId, next);
    }

    /** No external PIN pad is attached. */
    public int sdkExStartPinPadEntry(int column, int maxPinLength, int timeouts, byte modeFlag) {
        return ERR_NO_DEVICE;
    }

    /** Triple DES (a 16-byte key used as K1 K2 K1), ECB or CBC with a zero IV, no padding. */
    private static byte[] cipher(byte[] key16, byte[] data, boolean encrypt, boolean cbc) {
        try {
            byte[] key24 = Arrays.copyOf(key16, 24);
            System.arraycopy(key16, 0, key24, 16, 8);
            Cipher cipher = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(key24, "DESede");
            if (cbc) cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec, new IvParameterSpec(new byte[8]));
            else cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sm4(byte[] key, byte[] data, boolean encrypt) {
        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) engine.processBlock(data, i, out, i);
        return out;
    }

    private static byte[] hex(String s) {
        return SimulatedCard.hex(s);
    }

    // ---- the USB link to an external reader: UsbHandler talks to it through Android's USB host ----

    public int UsbConnect(int vendorId) {
        return ERR_NO_DEVICE;
    }

    public int UsbDisConnect() {
        return 0;
    }

    // ---- QR scan module: commands are 0xFF, a letter, CR and any text: T starts decoding, U stops
    // it, S asks the status (answer 06 15 DE DF), M sets a menu setting such as the timeout
    // ("861001" and seven digits, "."), answered with its text and an ACK (06) before the "." ----

    private byte[] qrCode;
    private boolean qrDecoding;
    private byte[] qrAnswer;

    /** A test's call: a code in front of the scanner, read once the scanner is decoding. */
    public synchronized void showQrCode(byte[] code) {
        qrCode = code;
    }

    public int sdkQRScanConnect() {
        return 0;
    }

    public void sdkQRScanDisConnect() {
    }

    public int sdkQRScanerCtrl(byte control) {
        return 0;
    }

    public int sdkSysQRScanerPowerCtrl(byte power) {
        return 0;
    }

    public synchronized int sdkQRScaSendData(byte[] data, int len) {
        if (len < 3 || data[0] != -1 || data[2] != 13) return ERR_NO_DEVICE;
        switch (data[1]) {
            case 'T': qrDecoding = true; break;
            case 'U': qrDecoding = false; break;
            case 'S': qrAnswer = new byte[]{0x06, 0x15, (byte) 0xDE, (byte) 0xDF}; break;
            case 'M':
                qrAnswer = Arrays.copyOfRange(data, 3, len + 1);
                int end = qrAnswer.length - 1;
                qrAnswer[end] = qrAnswer[end - 1];
                qrAnswer[end - 1] = 0x06;
                break;
            default: return ERR_NO_DEVICE;
        }
        return 0;
    }

    /** The answer to the last command, else a decoded code (decoding then ends); 0 while there is nothing. */
    public synchronized int sdkQRScaReadData(byte[] buffer, int len) {
        byte[] out = qrAnswer != null ? qrAnswer : qrDecoding ? qrCode : null;
        if (out == null) return 0;
        if (out == qrCode) {
            qrCode = null;
            qrDecoding = false;
        }
        qrAnswer = null;
        int n = Math.min(len, out.length);
        System.arraycopy(out, 0, buffer, 0, n);
        return n;
    }

    // ---- fingerprint module: none fitted ----

    public int sdkFingerOpen() {
        return ERR_NO_DEVICE;
    }

    public int sdkFingerOpenNew(String path) {
        return ERR_NO_DEVICE;
    }

    public int sdkFingerClose() {
        return 0;
    }

    public int sdkFingerSend(byte[] data, int len) {
        return ERR_NO_DEVICE;
    }

    public int sdkFingerRecv(byte[] buffer, int len, int timeoutMs) {
        return ERR_NO_DEVICE;
    }
}

// Stand-in for the terminal's native library (the device itself, not the real driver): the SDK's calls
// answered plainly. ICC slots hold simulated cards (SAM1: the TaxCore card of stubs/card); the printer
// saves each page as a PNG in the folder of the setting stub.printer.dir; the other readers hold a card
// only when a test puts one there.
package com.fentavel.base;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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

    public synchronized int sdkIccCheckCard(byte slot) {
        return iccSlots[slot] != null ? 0 : ERR_NO_CARD;
    }

    public synchronized int sdkIccCardReset(byte slot, byte[] atr, int[] atrLen) {
        if (iccSlots[slot] == null) return ERR_NO_CARD;
        byte[] answer = iccSlots[slot].powerOn();
        System.arraycopy(answer, 0, atr, 0, answer.length);
        atrLen[0] = answer.length;
        iccPowered[slot] = true;
        return 0;
    }

    public synchronized int sdkIccSendApdu(byte slot, byte[] command, int commandLen, byte[] response, int[] responseLen) {
        if (iccSlots[slot] == null || !iccPowered[slot]) return ERR_NO_CARD;
        byte[] answer = iccSlots[slot].transmit(java.util.Arrays.copyOf(command, commandLen));
        System.arraycopy(answer, 0, response, 0, answer.length);
        responseLen[0] = answer.length;
        return 0;
    }

    public synchronized int sdkIccCardPowerDown(byte slot) {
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

    // ---- magnetic and contactless readers, ID card ----

    public int sdkMagRead(byte[] tracks, int[] len) {
        return ERR_NO_CARD;
    }

    public int sdkMagClose() {
        return 0;
    }

    public int sdkRfDetect(byte[] uid, int[] len) {
        return ERR_NO_CARD;
    }

    public int sdkRfPowerDown() {
        return 0;
    }

    public int sdkGetThailandIDInfo(byte mode, byte[] apdu, byte[] cardId, byte[] engName, byte[] thaiName) {
        return ERR_NO_CARD;
    }

    public int sdkGetThailandIDInfoWithPhoto(byte mode, byte[] apdu, byte[] cardId, byte[] engName, byte[] thaiName, byte[] imageFile) {
        return ERR_NO_CARD;
    }

    // ---- QR scanner and fingerprint module: none fitted ----

    public int sdkQRScanConnect() {
        return ERR_NO_DEVICE;
    }

    public void sdkQRScanDisConnect() {
    }

    public int sdkQRScanerCtrl(byte control) {
        return ERR_NO_DEVICE;
    }

    public int sdkSysQRScanerPowerCtrl(byte power) {
        return ERR_NO_DEVICE;
    }

    public int sdkQRScaSendData(byte[] data, int len) {
        return ERR_NO_DEVICE;
    }

    public int sdkQRScaReadData(byte[] buffer, int len) {
        return ERR_NO_DEVICE;
    }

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

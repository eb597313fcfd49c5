package com.fentavel.sdk;

import static org.junit.Assert.assertEquals;

import com.fentavel.base.SmartPosJni;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class HQrsannerTest {
    @Test
    public void theScannerReadsACodeOnlyWhileDecodingAndAnswersStatusAndTimeout() {
        HQrsanner scanner = DriverManager.getInstance().getQrScanner();
        assertEquals(0, scanner.QRscanConnect());
        assertEquals(0, scanner.QRScanerPowerCtrl((byte) 1));
        byte[] buffer = new byte[1024];
        int[] length = new int[1];
        assertEquals(0, scanner.QRstartDecoding());
        assertEquals(0, scanner.QRreciveData(buffer, length, 200));
        assertEquals(0, length[0]);
        assertEquals(0, scanner.QRstopDecoding());
        SmartPosJni.getInstance().showQrCode("https://tap.example/v?q=1".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, scanner.QRreciveData(buffer, length, 200));
        assertEquals(0, length[0]);
        assertEquals(0, scanner.QRstartDecdingAndReciveData(1000, buffer, length));
        assertEquals("https://tap.example/v?q=1", new String(buffer, 0, length[0], StandardCharsets.US_ASCII));

        byte[] status = new byte[1];
        assertEquals(0, scanner.QRscanGetStatus(status));
        assertEquals(1, status[0]);
        assertEquals(0, scanner.QRscanTimeOutSet(5000));
        scanner.QRscanDisconect();
    }
}

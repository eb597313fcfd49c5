package com.fentavel.sdk.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fentavel.base.SimulatedCard;
import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.listener.OnSearchAndRecvListener;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.util.StringUtils;
import com.quarimex.lpfr.card.ZcsCardChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardReaderManagerTest {
    private final SmartPosJni device = SmartPosJni.getInstance();
    private final CardReaderManager cards = DriverManager.getInstance().getCardReadManager();
    private final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private final OnSearchCardListener listener = new OnSearchCardListener() {
        public void onCardInfo(CardReaderTypeEnum type, byte[] data) { reports.add(type + " " + StringUtils.convertBytesToHex(data)); }
        public void onError(int code) { reports.add("error " + code); }
    };

    @After
    public void empty() {
        device.insertIccCard(0, null);
        device.insertIdCard(null, null, null, null);
    }

    private String report() throws InterruptedException {
        return reports.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void bringUpPowersTheDeviceOnWhenItsFirmwareCannotBeRead() {
        device.powerOff();
        assertNotEquals(0, DriverManager.getInstance().getBaseSysDevice().getFirmwareVer(new String[1]));
        ZcsCardChannel.Companion.initSdk();
        String[] version = new String[1];
        assertEquals(0, DriverManager.getInstance().getBaseSysDevice().getFirmwareVer(version));
        assertEquals("V1.0.0", version[0]);
    }

    @Test
    public void aSearchFindsTheCardOfTheReadersItPolls() throws Exception {
        device.swipeMagCard("6221;4761739001010010=2512".getBytes(StandardCharsets.US_ASCII));
        cards.searchCard(CardReaderTypeEnum.IC_CARD, 300, listener);
        assertEquals("error " + OnSearchCardListener.SEARCH_TIMEOUT, report());
        cards.searchCard(CardReaderTypeEnum.MAG_IC_CARD, 300, listener);
        assertEquals("MAG_CARD " + StringUtils.convertBytesToHex("6221;4761739001010010=2512".getBytes(StandardCharsets.US_ASCII)), report());
        cards.searchCard(CardReaderTypeEnum.IC_CARD, 0, listener);
        Thread.sleep(200);
        device.insertIccCard(0, SimulatedCard.fromFiles());
        assertEquals("IC_CARD ", report());
    }

    @Test
    public void searchAndReceiveResetsTheCardItFindsAndCloseCardPowersItDown() throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        cards.searchCardAndRecv(CardReaderTypeEnum.PSIM1, 300, new OnSearchAndRecvListener() {
            public void onCardInfo(CardReaderTypeEnum type, byte[] data) { received.add(type + " " + StringUtils.convertBytesToHex(data)); }
            public void onError(int code) { received.add("error " + code); }
        });
        assertEquals("PSIM1 3bf81300008131fe454a434f5076323431b7", received.poll(5, TimeUnit.SECONDS));
        ICCard ic = cards.getICCard();
        byte[] select = StringUtils.convertHexToBytes("00A4040010A000000748464A492D546178436F726500");
        byte[] response = new byte[300];
        int[] len = new int[1];
        assertEquals(0, ic.icExchangeAPDU(CardSlotNoEnum.SDK_ICC_SAM1, select, response, len));
        assertEquals("9000", StringUtils.convertBytesToHex(java.util.Arrays.copyOfRange(response, len[0] - 2, len[0])));
        assertEquals(SmartPosJni.ERR_NO_CARD, ic.icCardReset(CardSlotNoEnum.SDK_ICC_USERCARD, new byte[64], len));
        cards.closeCard();
        assertEquals(SmartPosJni.ERR_NO_CARD, ic.icExchangeAPDU(CardSlotNoEnum.SDK_ICC_SAM1, select, response, len));
    }

    @Test
    public void cancelEndsAQueuedOrRunningSearch() throws Exception {
        cards.searchCard(CardReaderTypeEnum.MAG_RF_CARD, 3000, listener);
        cards.cancelSearchCard();
        assertEquals("error " + OnSearchCardListener.SEARCH_CANCELLED, report());
        cards.searchCard(CardReaderTypeEnum.MAG_RF_CARD, 0, listener);
        Thread.sleep(200);
        cards.cancelSearchCard();
        assertEquals("error " + OnSearchCardListener.SEARCH_CANCELLED, report());
    }

    @Test
    public void theThaiIdCardIsReadWhenOneIsInserted() {
        byte[] id = new byte[13], eng = new byte[64], thai = new byte[64];
        assertEquals(SmartPosJni.ERR_NO_CARD, cards.getThailandIDInfo((byte) 0, new byte[0], id, eng, thai));
        device.insertIdCard("1234567890123", "Somchai Jaidee", "สมชาย ใจดี", null);
        assertEquals(0, cards.getThailandIDInfo((byte) 0, new byte[0], id, eng, thai));
        assertArrayEquals("1234567890123".getBytes(StandardCharsets.UTF_8), id);
        assertEquals("สมชาย ใจดี", new String(thai, StandardCharsets.UTF_8).trim().replace("\0", ""));
    }
}

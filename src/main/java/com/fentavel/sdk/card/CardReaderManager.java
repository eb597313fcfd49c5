/*
 * Manages the device's card readers through one shared instance that is bound to the first native
 * bridge it receives. Search requests are wrapped in task objects and queued on an executor
 * obtained from DriverManager. selectCardType turns a reader-type constant into enable flags on
 * the IC, magnetic and RF readers, using codes from CardReaderTypeMap. closeCard powers those
 * readers down. The card getters and the Thai ID calls pass straight through to per-card
 * singletons or to the native bridge.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.ConnectTypeEnum;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.listener.OnSearchAndRecvListener;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.util.LogUtils;

import java.util.concurrent.ExecutorService;

public class CardReaderManager {

    /**
     * Static and assigned only by the getInstance call that creates the instance; every getter and
     * native call below uses it.
     */
    private static SmartPosJni smartPosJni;
    private static CardReaderManager instance;
    /**
     * Reader objects used by selectCardType and closeCard; closeCard checks each one for null, but
     * selectCardType needs all three set before it runs.
     */
    RfCard rfCard;
    ICCard icCard;
    MagCard magCard;
    private final ExecutorService executor;
    /**
     * True from construction; cancelSearchCard sets it false, and nothing in this class sets it
     * back.
     */
    boolean searching;

    private CardReaderManager() {
        this.searching = true;
        this.executor = DriverManager.getInstance().getSingleThreadExecutor();
    }

    /**
     * Double-checked creation under the class lock; the smartPosJni argument is stored only by the
     * call that builds the instance, so later calls ignore their argument.
     */
    public static CardReaderManager getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            synchronized(CardReaderManager.class) {
                if (instance == null) {
                    CardReaderManager.smartPosJni = smartPosJni;
                    instance = new CardReaderManager();
                }
            }
        }
        return instance;
    }

    /**
     * Clears all three PSAM slots first so that only the chosen slot, if any, stays enabled, then
     * sets each reader's flag. For example, MAG_IC_CARD maps to code 7, which enables the magnetic
     * and IC readers and disables RF. A type with no map entry gives code 0, matches no case, and
     * leaves every reader disabled.
     */
    final void selectCardType(CardReaderTypeEnum mode) {
        boolean isRFEnable = false;
        boolean isIcEnable = false;
        boolean isMagEnable = false;
        this.icCard.setPsam1Enabled(false);

        this.icCard.setPsam2Enabled(false);

        this.icCard.setPsam3Enabled(false);
        switch(CardReaderTypeMap.typeCodes[mode.ordinal()]) {

            case 1:
                this.icCard.setPsam1Enabled(true);
                break;
            case 2:
                this.icCard.setPsam2Enabled(true);
                break;
            case 3:
                this.icCard.setPsam3Enabled(true);
                break;
            case 4:
                isMagEnable = true;
                break;
            case 5:
                isRFEnable = true;
                break;
            case 6:
                isIcEnable = true;
                break;
            case 7:
                isMagEnable = true;
                isIcEnable = true;
                break;
            case 8:
                isMagEnable = true;
                isRFEnable = true;
                break;
            case 9:
                isRFEnable = true;
                isIcEnable = true;
                break;
            case 10:
                isMagEnable = true;
                isRFEnable = true;
                isIcEnable = true;
        }

        this.magCard.setEnabled(isMagEnable);
        this.icCard.setEnabled(isIcEnable);
        this.rfCard.setEnabled(isRFEnable);
    }

    public void cancelSearchCard() {
        this.searching = false;
    }

    public void closeCard() {
        // SAM slots are powered down only on an SPI connection, while the user-card slot below is
        // powered down whatever the connection type.
        if (Sys.getConnectType() == ConnectTypeEnum.SPI && this.icCard != null) {
            this.icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM1);
            LogUtils.debug("关闭sam1卡");
            this.icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM2);
            LogUtils.debug("关闭sam2卡");
            this.icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM3);
            LogUtils.debug("关闭sam3卡");
        }

        if (this.magCard != null) {
            this.magCard.magCardClose();
            LogUtils.debug("关闭磁卡");
        }

        if (this.rfCard != null) {
            this.rfCard.rfCardPowerDown();
            LogUtils.debug("关闭非接卡");
        }

        if (this.icCard != null) {
            this.icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_USERCARD);
            LogUtils.debug("关闭ic卡");
        }

    }

    public void searchCard(CardReaderTypeEnum cardReaderType, int timeout, byte password, OnSearchCardListener listener) {
        // Wraps the request and this manager in a SearchCardTask and hands it to the shared
        // executor instead of searching here.
        this.executor.execute(new SearchCardTask(this, cardReaderType, timeout, listener, password));
    }

    public void searchCard(CardReaderTypeEnum cardReaderType, int timeout, OnSearchCardListener listener) {
        // Supplies a fixed default password byte and otherwise behaves like the four-argument
        // form.
        this.searchCard(cardReaderType, timeout, (byte)11, listener);
    }

    public void searchCardAndRecv(CardReaderTypeEnum cardReaderType, int timeout, byte password, OnSearchAndRecvListener listener) {
        this.executor.execute(new SearchCardAndRecvTask(this, cardReaderType, timeout, listener, password));
    }

    public void searchCardAndRecv(CardReaderTypeEnum cardReaderType, int timeout, OnSearchAndRecvListener listener) {
        this.searchCardAndRecv(cardReaderType, timeout, (byte)11, listener);
    }

    public ICCard getICCard() {
        // Each getter returns the card class's own instance for the stored bridge, not the reader
        // fields above.
        return ICCard.getInstance(smartPosJni);
    }

    public MagCard getMAGCard() {
        return MagCard.getInstance(smartPosJni);
    }

    public RfCard getRFCard() {
        return RfCard.getInstance(smartPosJni);
    }

    public IDCard getIDCard() {
        return IDCard.getInstance(smartPosJni);
    }

    public int getThailandIDInfo(byte mode, byte[] apdu, byte[] cardid, byte[] engName, byte[] thaiName) {
        return smartPosJni.sdkGetThailandIDInfo(mode, apdu, cardid, engName, thaiName);
    }

    public int getThailandIDInfoWithPhoto(byte mode, byte[] apdu, byte[] cardid, byte[] engName, byte[] thaiName, byte[] imageFile) {
        return smartPosJni.sdkGetThailandIDInfoWithPhoto(mode, apdu, cardid, engName, thaiName, imageFile);
    }

    public SLE4442Card getSLE4442Card() {
        return SLE4442Card.getInstance(smartPosJni);
    }

    public SLE4428Card getSLE4428Card() {
        return SLE4428Card.getInstance(smartPosJni);
    }

}

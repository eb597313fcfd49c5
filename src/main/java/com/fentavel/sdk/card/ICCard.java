/*
 * A single contact-card reader. The search flags set here are read by SearchCardTask, and the
 * device calls go to SmartPosJni with the slot's byte. checkCard is used for polling, while reset,
 * APDU exchange and power-down are used once a card is present.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * The contact card reader: the user card slot and the SAM slots. Each call returns 0 on success.
 */
public class ICCard {
    private static ICCard instance;
    /**
     * Set only by the first getInstance. The SmartPosJni passed in later calls is ignored.
     */
    private static SmartPosJni jni;
    private boolean enabled;
    /**
     * Indexed by slot number. Entry 0 is never read, because the user slot uses enabled.
     */
    private final boolean[] psamEnabled = new boolean[4];

    private ICCard() {
    }

    /**
     * Checked once without the lock and again inside it, so concurrent first calls create a single
     * instance.
     */
    public static ICCard getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            synchronized (ICCard.class) {
                if (instance == null) {
                    jni = smartPosJni;
                    instance = new ICCard();
                }
            }
        }
        return instance;
    }

    public void setPsam1Enabled(boolean enabled) {
        psamEnabled[1] = enabled;
    }

    public void setPsam2Enabled(boolean enabled) {
        psamEnabled[2] = enabled;
    }

    public void setPsam3Enabled(boolean enabled) {
        psamEnabled[3] = enabled;
    }

    /** Whether a card search polls the user card slot. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Whether a card search polls this slot. */
    boolean isSearched(CardSlotNoEnum slot) {
        return slot == CardSlotNoEnum.SDK_ICC_USERCARD ? enabled : psamEnabled[slot.getType()];
    }

    /** 0 when a card is in the slot. */
    int checkCard(CardSlotNoEnum slot) {
        return jni.sdkIccCheckCard(slot.getType());
    }

    /** Powers the card on; atr receives its answer to reset and len[0] that answer's length. */
    public int icCardReset(CardSlotNoEnum slot, byte[] atr, int[] len) {
        // atr must be big enough for the answer. SearchCardAndRecvTask passes a 64-byte buffer.
        return jni.sdkIccCardReset(slot.getType(), atr, len);
    }

    /** Sends one command APDU; rsp receives the response (data and status word), len[0] its length. */
    public int icExchangeAPDU(CardSlotNoEnum slot, byte[] cmd, byte[] rsp, int[] len) {
        // The whole cmd array is sent, so it must hold exactly one command.
        return jni.sdkIccSendApdu(slot.getType(), cmd, cmd.length, rsp, len);
    }

    public int icCardPowerDown(CardSlotNoEnum slot) {
        return jni.sdkIccCardPowerDown(slot.getType());
    }
}

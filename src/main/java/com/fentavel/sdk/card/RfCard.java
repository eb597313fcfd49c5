/*
 * The contactless reader used by card searches. enabled decides whether the search polls detect.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * The contactless (RF) card reader.
 */
public class RfCard {
    private static RfCard instance;
    /**
     * Set only by the first getInstance. Later arguments are ignored.
     */
    private static SmartPosJni jni;
    private boolean enabled;

    private RfCard() {
    }

    public static RfCard getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            synchronized (RfCard.class) {
                if (instance == null) {
                    jni = smartPosJni;
                    instance = new RfCard();
                }
            }
        }
        return instance;
    }

    /** Whether a card search polls this reader. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    /** 0 when a card is in the field; uid receives its UID and len[0] the UID's length. */
    int detect(byte[] uid, int[] len) {
        // Polled after the magnetic and contact readers in each round, so it is found only when
        // none of those has a card.
        return jni.sdkRfDetect(uid, len);
    }

    public int rfCardPowerDown() {
        return jni.sdkRfPowerDown();
    }
}

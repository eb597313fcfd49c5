/*
 * The external reader's slot access, used by ExternalCardManager's search. Calls go to whichever
 * SmartPosJni the latest getInstance received.
 */
package com.fentavel.sdk.exteranl;

import com.fentavel.base.SmartPosJni;

/**
 * The external reader's contact card slots.
 */
public class ICCard {
    private static ICCard instance;
    private static SmartPosJni jni;

    private ICCard() {
    }

    /** jni is replaced on every call, like ExternalCardManager's. */
    public static ICCard getInstance(SmartPosJni smartPosJni) {
        jni = smartPosJni;
        if (instance == null) {
            synchronized (ICCard.class) {
                if (instance == null) {
                    instance = new ICCard();
                }
            }
        }
        return instance;
    }

    /** ExternalCardManager asks for the contact slots (true) before each search; they are all a search looks in. */
    public void setCardType(boolean contact) {
    }

    /** 0 when a card is in slot. */
    int detect(byte slot) {
        // The slot byte goes to the device unchanged, and 0 means a card is present.
        return jni.sdkIccCheckCard(slot);
    }

    public int icCardPowerDown(byte slot) {
        return jni.sdkIccCardPowerDown(slot);
    }
}

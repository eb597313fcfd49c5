package com.fentavel.sdk.exteranl;

import com.fentavel.base.SmartPosJni;

/**
 * The external reader's card slots: contact slots, or its contactless field.
 */
public class ICCard {
    private static ICCard instance;
    private static SmartPosJni jni;
    private boolean contact = true;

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

    /** true: searches look in the contact slots; false: in the contactless field. */
    public void setCardType(boolean contact) {
        this.contact = contact;
    }

    boolean isContact() {
        return contact;
    }

    /** 0 when a card is in slot (contact) or in the field; uid receives a contactless card's UID. */
    int detect(byte slot, byte[] uid, int[] len) {
        return contact ? jni.sdkIccCheckCard(slot) : jni.sdkRfDetect(uid, len);
    }

    public int icCardPowerDown(byte slot) {
        return jni.sdkIccCardPowerDown(slot);
    }
}

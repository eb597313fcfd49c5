/*
 * Holds no state. getInstance ignores its SmartPosJni argument and returns the one shared
 * instance.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * The ID card reader (the Thai ID card is read through CardReaderManager.getThailandIDInfo).
 */
public class IDCard {
    private static IDCard instance;
    private IDCard() {
    }

    public static synchronized IDCard getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            instance = new IDCard();
        }
        return instance;
    }
}

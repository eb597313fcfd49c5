/*
 * Holds no state. getInstance ignores its SmartPosJni argument and returns the one shared
 * instance.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * The SLE4442 memory card.
 */
public class SLE4442Card {
    private static SLE4442Card instance;
    private SLE4442Card() {
    }

    public static synchronized SLE4442Card getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            instance = new SLE4442Card();
        }
        return instance;
    }
}

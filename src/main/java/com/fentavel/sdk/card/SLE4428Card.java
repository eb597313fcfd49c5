/*
 * Holds no state. getInstance ignores its SmartPosJni argument and returns the one shared
 * instance.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * The SLE4428 memory card.
 */
public class SLE4428Card {
    private static SLE4428Card instance;
    private SLE4428Card() {
    }

    public static synchronized SLE4428Card getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            instance = new SLE4428Card();
        }
        return instance;
    }
}

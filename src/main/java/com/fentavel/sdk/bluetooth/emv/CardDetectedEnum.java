/*
 * Passed to OnBluetoothEmvListener.onCardDetect.
 */
package com.fentavel.sdk.bluetooth.emv;

/**
 * What the reader saw of a card.
 */
public enum CardDetectedEnum {
    INSERTED,
    REMOVED,
    SWIPED,
    CONTACTLESS_FR
}

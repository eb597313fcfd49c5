/*
 * Implemented by the app. OnBlePayEmvListener extends it, and CancelSearchTask calls
 * onSearchCancelled only on that subtype.
 */
package com.fentavel.sdk.bluetooth.emv;

/**
 * The reader's EMV events, delivered on the main thread.
 */
public interface OnBluetoothEmvListener {
    void onCardDetect(CardDetectedEnum cardDetected);

    void onEmvStatus(EmvStatusEnum status);

    void onKeyCancel();

    void onKeyEnter();

    void onEnterPasswordTimeout();

    void onEmvTimeout();
}

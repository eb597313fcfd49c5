package com.fentavel.sdk.bluetooth.emv;

/**
 * An EMV listener that also acts on the reader's request to cancel a card search.
 */
public interface OnBlePayEmvListener extends OnBluetoothEmvListener {

    /** The card search was cancelled at the reader's request and the card readers are off. */
    void onSearchCancelled();
}

/*
 * The emv listener is read from the manager when the task runs, not when it is queued. Only an
 * OnBlePayEmvListener gets a callback; a plain OnBluetoothEmvListener hears nothing of the cancel.
 */
package com.fentavel.sdk.bluetooth;

import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.bluetooth.emv.OnBlePayEmvListener;

/**
 * Runs on the SDK's executor when the reader asks to cancel a card search: queued behind the
 * search it ends, it powers the card readers down and tells the listener.
 */
class CancelSearchTask implements Runnable {
    private final BluetoothManager manager;

    CancelSearchTask(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Reaches CardReaderManager through the DriverManager singleton rather than through the
        // BluetoothManager it holds.
        DriverManager.getInstance().getCardReadManager().closeCard();
        if (manager.getEmvListener() instanceof OnBlePayEmvListener) {
            ((OnBlePayEmvListener) manager.getEmvListener()).onSearchCancelled();
        }
    }
}

package com.fentavel.sdk.pin.pinpad;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Delivers PinPadKeyBoard's key presses on the main thread: message 1 carries the key in arg1.
 * The pressed cell's highlight is cleared once the key is handed on.
 */
class KeyHandler extends Handler {
    private final PinPadKeyBoard keyBoard;

    KeyHandler(PinPadKeyBoard keyBoard) {
        super(Looper.getMainLooper());
        this.keyBoard = keyBoard;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 1) return;
        if (keyBoard.listener != null) {
            keyBoard.listener.getNumber(msg.arg1);
        }
        // PinPadKeyBoard's NO_SELECTION
        keyBoard.selectedKey = -2;
        keyBoard.invalidate();
    }
}

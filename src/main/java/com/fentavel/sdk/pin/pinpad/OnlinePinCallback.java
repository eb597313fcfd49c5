/*
 * Finishes a plain online PIN request that PinPadManager.inputOnlinePin prepared, as the manager's
 * stored callback. onSuccess sets the pad stream in the native layer, then asks sdkPedInputPin for
 * an 8-byte PIN block using a NUL-terminated card number and the manager's saved key index,
 * algorithm mode and timeout. Success or failure goes to the manager's listener. Afterwards the
 * shared static keyboard mode returns to DEFAULT and the static edit text view is cleared on every
 * path, including exceptions.
 */
package com.fentavel.sdk.pin.pinpad;

class OnlinePinCallback implements PinPadManager.PinCallback {

    final PinPadManager pinPadManager;

    OnlinePinCallback(PinPadManager pinPadManager) {
        this.pinPadManager = pinPadManager;
    }

    @Override
    public void onSuccess(byte[] pinPadStream) {
        try {
            // The byte cast means a stream of 128 bytes or more would be passed as a negative
            // length.
            int retCode = PinPadManager.jni.sdkPadSetPINIndex(pinPadStream, (byte) pinPadStream.length);
            if (retCode != 0) {
                pinPadManager.listener.onError(retCode);
                PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
                PinPadManager.editTextView = null;
                return;
            }
            byte[] pinBlock = new byte[8];
            byte[] cardNumberBytes = pinPadManager.cardNumber.getBytes();
            byte[] terminatedCardNumber = new byte[cardNumberBytes.length + 1];
            // The card number is copied with a trailing 0; a null cardNumber throws before this
            // and ends in the -1517 report.
            for (int i = 0; i < cardNumberBytes.length + 1; i++) {
                if (i == cardNumberBytes.length) {
                    terminatedCardNumber[i] = 0;
                } else {
                    terminatedCardNumber[i] = cardNumberBytes[i];
                }
            }
            // No card length is passed here, so the trailing 0 is the only end marker the array
            // carries; the timeout in seconds becomes milliseconds, e.g. 30 gives 30000.
            retCode = PinPadManager.jni.sdkPedInputPin(pinPadManager.pinKeyIndex, terminatedCardNumber, pinPadManager.algorithmMode.getModeType(),
                    pinPadManager.timeout * 1000, pinBlock);
            if (retCode == 0) {
                pinPadManager.listener.onSuccess(pinBlock);
            } else {
                pinPadManager.listener.onError(retCode);
            }
            PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
            PinPadManager.editTextView = null;
        } catch (Exception e) {
            // Same code the manager's input methods use for a caught exception.
            pinPadManager.listener.onError(-1517);
            PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
            PinPadManager.editTextView = null;
            e.printStackTrace();
        }
    }

    /**
     * Forwards the pad's error code unchanged before any PIN block exists.
     */
    @Override
    public void onError(int retCode) {
        pinPadManager.listener.onError(retCode);
        PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
        PinPadManager.editTextView = null;
    }
}

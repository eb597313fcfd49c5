package com.fentavel.sdk.pin.pinpad;

/**
 * Completes an offline PIN entry: the key stream from the screen is given to the device, which
 * keeps the PIN for the card's offline verification (pedOffinePlaintextPin, pedOffineCiperPin).
 * The listener's onSuccess gets no PIN block.
 */
class OfflinePinCallback implements PinPadManager.PinCallback {

    final PinPadManager pinPadManager;

    OfflinePinCallback(PinPadManager pinPadManager) {
        this.pinPadManager = pinPadManager;
    }

    @Override
    public void onSuccess(byte[] pinPadStream) {
        try {
            int retCode = PinPadManager.jni.sdkPadSetPINIndex(pinPadStream, (byte) pinPadStream.length);
            if (retCode == 0) {
                pinPadManager.listener.onSuccess(new byte[0]);
            } else {
                pinPadManager.listener.onError(retCode);
            }
        } catch (Exception e) {
            pinPadManager.listener.onError(-1517);
            e.printStackTrace();
        }
        PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
        PinPadManager.editTextView = null;
    }

    @Override
    public void onError(int retCode) {
        pinPadManager.listener.onError(retCode);
        PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
        PinPadManager.editTextView = null;
    }
}

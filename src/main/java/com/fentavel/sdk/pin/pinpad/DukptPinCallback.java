/*
 * Finishes a DUKPT online PIN request that PinPadManager.inputOnlinePinByDukpt prepared; the
 * manager stores this object as its callback once the pad is opened and the password screen is
 * started. onSuccess passes the pad stream to the native layer, builds a NUL-terminated card
 * number and requests the PIN block with the manager's saved key index, algorithm mode, timeout
 * and the KSN given here. The result or error code goes to the manager's listener. Every path then
 * sets the shared static keyboard mode back to DEFAULT and clears the static edit text view.
 */
package com.fentavel.sdk.pin.pinpad;

class DukptPinCallback implements PinPadManager.PinCallback {

    /**
     * KSN from the caller of inputOnlinePinByDukpt, handed unchanged to the native call as its
     * last argument.
     */
    final byte[] dukptKsn;
    final PinPadManager pinPadManager;

    DukptPinCallback(PinPadManager pinPadManager, byte[] dukptKsn) {
        this.pinPadManager = pinPadManager;
        this.dukptKsn = dukptKsn;
    }

    @Override
    public void onSuccess(byte[] pinPadStream) {
        try {
            // The stream length is cast to a byte, so a stream of 128 bytes or more would be
            // passed as a negative length.
            int retCode = PinPadManager.jni.sdkPadSetPINIndex(pinPadStream, (byte) pinPadStream.length);
            // A nonzero code stops before any PIN block is requested, but the shared static state
            // is still reset.
            if (retCode != 0) {
                pinPadManager.listener.onError(retCode);
                PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
                PinPadManager.editTextView = null;
                return;
            }
            byte[] pinBlock = new byte[8];
            // getBytes uses the platform default charset, giving one byte per digit for a
            // digits-only number; a null cardNumber throws here and is reported as -1517.
            byte[] cardNumberBytes = pinPadManager.cardNumber.getBytes();
            byte[] terminatedCardNumber = new byte[cardNumberBytes.length + 1];
            // Copies each digit and writes 0 at the extra last slot, e.g. "1234" becomes five
            // bytes ending in 0.
            for (int i = 0; i < cardNumberBytes.length + 1; i++) {
                if (i == cardNumberBytes.length) {
                    terminatedCardNumber[i] = 0;
                } else {
                    terminatedCardNumber[i] = cardNumberBytes[i];
                }
            }
            // The card length passed includes the NUL terminator, so a 16-digit number is sent
            // with length 17. The timeout goes in milliseconds. The result is an 8-byte PIN block.
            retCode = PinPadManager.jni.sdkPedDukptGetOnlinePin(pinPadManager.pinKeyIndex, pinPadManager.algorithmMode.getModeType(),
                    (byte) terminatedCardNumber.length, terminatedCardNumber, pinPadManager.timeout * 1000, pinBlock, dukptKsn);
            if (retCode == 0) {
                pinPadManager.listener.onSuccess(pinBlock);
            } else {
                pinPadManager.listener.onError(retCode);
            }
            PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
            PinPadManager.editTextView = null;
        } catch (Exception e) {
            // -1517 is the same code PinPadManager's input methods report when they catch an
            // exception.
            pinPadManager.listener.onError(-1517);
            PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
            PinPadManager.editTextView = null;
            e.printStackTrace();
        }
    }

    /**
     * The error arrives before any PIN block is requested; the code is forwarded unchanged.
     */
    @Override
    public void onError(int retCode) {
        pinPadManager.listener.onError(retCode);
        PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
        PinPadManager.editTextView = null;
    }
}

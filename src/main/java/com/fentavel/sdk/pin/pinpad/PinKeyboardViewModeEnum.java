package com.fentavel.sdk.pin.pinpad;

/**
 * How the PIN entry screen shows its keyboard.
 */
public enum PinKeyboardViewModeEnum {
    DEFAULT
}

package com.fentavel.sdk.pin;

/**
 * How a MAC is computed: CBC over the blocks (X9.9), or the blocks XORed then encrypted (ECB).
 */
public enum PinMacTypeEnum {
    X99((byte) 0x00),
    ECB((byte) 0x01);

    private final byte value;

    PinMacTypeEnum(byte value) {
        this.value = value;
    }

    public byte getType() {
        return value;
    }
}

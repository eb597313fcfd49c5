package com.fentavel.sdk.pin;

/**
 * The cipher of a key loaded with pinPadUpEncryptKey.
 */
public enum PinEncryptTypeEnum {
    DES((byte) 0x00),
    SM4((byte) 0x01);

    private final byte value;

    PinEncryptTypeEnum(byte value) {
        this.value = value;
    }

    public byte getType() {
        return value;
    }
}

package com.fentavel.sdk.pin;

/**
 * The PIN pad's cipher: triple DES or SM4.
 */
public enum PinAlgorithmModeEnum {
    DES((byte) 0x00),
    SM4((byte) 0x01);

    private final byte value;

    PinAlgorithmModeEnum(byte value) {
        this.value = value;
    }

    public byte getModeType() {
        return value;
    }
}

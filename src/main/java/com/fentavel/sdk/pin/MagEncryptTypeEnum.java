package com.fentavel.sdk.pin;

/**
 * How track data is encrypted: ECB or CBC (zero IV).
 */
public enum MagEncryptTypeEnum {
    ECB((byte) 0x00),
    CBC((byte) 0x01);

    private final byte value;

    MagEncryptTypeEnum(byte value) {
        this.value = value;
    }

    public byte getType() {
        return value;
    }
}

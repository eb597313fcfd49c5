package com.fentavel.sdk.pin;

/**
 * Which work key under a master key index a data operation uses.
 */
public enum PinWorkKeyTypeEnum {
    PIN_KEY((byte) 0x01),
    MAC_KEY((byte) 0x02),
    TDK((byte) 0x03);

    private final byte value;

    PinWorkKeyTypeEnum(byte value) {
        this.value = value;
    }

    public byte getType() {
        return value;
    }
}

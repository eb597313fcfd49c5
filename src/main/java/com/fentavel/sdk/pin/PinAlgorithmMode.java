package com.fentavel.sdk.pin;

/**
 * The PIN block format of an online PIN.
 */
public enum PinAlgorithmMode {
    ISO9564FMT0((byte) 0x00);

    private final byte value;

    PinAlgorithmMode(byte value) {
        this.value = value;
    }

    public byte getModeType() {
        return value;
    }
}

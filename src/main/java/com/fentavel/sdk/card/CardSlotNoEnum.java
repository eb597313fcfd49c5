/*
 * Maps each slot to the byte the device expects.
 */
package com.fentavel.sdk.card;

/**
 * The IC card slots: the user card slot and the three SAM slots.
 */
public enum CardSlotNoEnum {
    SDK_ICC_USERCARD((byte) 0),
    SDK_ICC_SAM1((byte) 1),
    SDK_ICC_SAM2((byte) 2),
    SDK_ICC_SAM3((byte) 3);

    /**
     * Also used by ICCard.isSearched as an index into psamEnabled, so SAM1 to SAM3 read entries 1
     * to 3.
     */
    private final byte type;

    CardSlotNoEnum(byte type) {
        this.type = type;
    }

    /** The slot number the device uses. */
    public byte getType() {
        return type;
    }
}

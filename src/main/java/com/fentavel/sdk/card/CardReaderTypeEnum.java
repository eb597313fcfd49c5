/*
 * Passed to a card search to choose its readers, and reported back as the kind found: MAG_CARD,
 * IC_CARD, RF_CARD or a PSIM value.
 */
package com.fentavel.sdk.card;

/**
 * Which readers a card search polls: one SAM slot, or a mix of the magnetic, contactless (RF)
 * and contact (IC) readers.
 */
public enum CardReaderTypeEnum {
    PSIM1,
    PSIM2,
    PSIM3,
    MAG_CARD,
    RF_CARD,
    IC_CARD,
    MAG_IC_CARD,
    MAG_RF_CARD,
    IC_RF_CARD,
    MAG_IC_RF_CARD
}

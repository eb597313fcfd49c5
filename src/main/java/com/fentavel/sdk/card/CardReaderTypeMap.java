/*
 * Builds a lookup from each CardReaderTypeEnum ordinal to the small integer code that
 * selectCardType switches on, and fills it once in a static initializer.
 */
package com.fentavel.sdk.card;

// Maps each reader type to the case index used when selecting card types.
class CardReaderTypeMap {
    /**
     * Sized to the enum at class load; any constant not assigned below keeps code 0, which
     * selectCardType treats as enabling no reader.
     */
    static final int[] typeCodes = new int[CardReaderTypeEnum.values().length];

    static {
        // Each assignment is guarded, so if a named constant is absent from the enum at runtime,
        // the resulting NoSuchFieldError skips only that entry and leaves it at 0.
        try {
            typeCodes[CardReaderTypeEnum.PSIM1.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            typeCodes[CardReaderTypeEnum.PSIM2.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            typeCodes[CardReaderTypeEnum.PSIM3.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            typeCodes[CardReaderTypeEnum.MAG_CARD.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            typeCodes[CardReaderTypeEnum.RF_CARD.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            typeCodes[CardReaderTypeEnum.IC_CARD.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            typeCodes[CardReaderTypeEnum.MAG_IC_CARD.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            typeCodes[CardReaderTypeEnum.MAG_RF_CARD.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            typeCodes[CardReaderTypeEnum.IC_RF_CARD.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            typeCodes[CardReaderTypeEnum.MAG_IC_RF_CARD.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
    }
}

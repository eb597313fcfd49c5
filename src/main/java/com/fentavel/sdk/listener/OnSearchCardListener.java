package com.fentavel.sdk.listener;

import com.fentavel.sdk.card.CardReaderTypeEnum;

/**
 * What a card search reports, once, on the SDK's executor thread.
 */
public interface OnSearchCardListener {
    /** No card before the timeout. */
    int SEARCH_TIMEOUT = -1003;
    /** cancelSearchCard ended the search. */
    int SEARCH_CANCELLED = -1004;

    /**
     * A card was found in the reader of cardType; data is what finding it read: the track data
     * of a swiped card, the UID of a contactless card, nothing for a contact card.
     */
    void onCardInfo(CardReaderTypeEnum cardType, byte[] data);

    /** The search ended without a card: SEARCH_TIMEOUT, SEARCH_CANCELLED or a reader's code. */
    void onError(int errorCode);
}

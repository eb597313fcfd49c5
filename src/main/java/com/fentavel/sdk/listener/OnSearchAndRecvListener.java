package com.fentavel.sdk.listener;

import com.fentavel.sdk.card.CardReaderTypeEnum;

/**
 * What a search-and-receive reports, once, on the SDK's executor thread.
 */
public interface OnSearchAndRecvListener {

    /**
     * A card was found in the reader of cardType and read: received is a contact card's answer
     * to reset, a contactless card's UID or a swiped card's track data.
     */
    void onCardInfo(CardReaderTypeEnum cardType, byte[] received);

    /** No card was read: OnSearchCardListener.SEARCH_TIMEOUT, SEARCH_CANCELLED or a reader's code. */
    void onError(int errorCode);
}

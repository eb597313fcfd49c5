/*
 * Reuses SearchCardTask.search for the polling. It then reports exactly once: onError with the
 * search's code or the reset's code, or onCardInfo with the data.
 */
package com.fentavel.sdk.card;

import com.fentavel.sdk.listener.OnSearchAndRecvListener;

import java.util.Arrays;

/**
 * A card search that also reads the card it finds: a contact card is reset and its answer to
 * reset reported; a contactless or swiped card reports what the search read.
 */
class SearchCardAndRecvTask implements Runnable {
    final CardReaderManager manager;
    final CardReaderTypeEnum cardType;
    final int timeout;
    final OnSearchAndRecvListener listener;
    final byte password;

    SearchCardAndRecvTask(CardReaderManager manager, CardReaderTypeEnum cardType, int timeout,
                          OnSearchAndRecvListener listener, byte password) {
        this.manager = manager;
        this.cardType = cardType;
        this.timeout = timeout;
        this.listener = listener;
        this.password = password;
        // Set on the caller's thread, so a cancel made while the task is still queued holds.
        manager.searching = true;
    }

    @Override
    public void run() {
        CardReaderTypeEnum[] found = new CardReaderTypeEnum[1];
        byte[][] data = new byte[1][];
        int ret = SearchCardTask.search(manager, cardType, timeout, found, data);
        if (ret != 0) {
            listener.onError(ret);
            return;
        }
        // For these two kinds the search already read the track data or the UID, so no further
        // device call is needed.
        if (found[0] == CardReaderTypeEnum.MAG_CARD || found[0] == CardReaderTypeEnum.RF_CARD) {
            listener.onCardInfo(found[0], data[0]);
            return;
        }
        byte[] atr = new byte[64];
        int[] len = new int[1];
        // Any other result is a contact card. slotOf maps IC_CARD to the user slot and PSIM1 to
        // PSIM3 to SAM1 to SAM3.
        ret = manager.icCard.icCardReset(SearchCardTask.slotOf(found[0]), atr, len);
        if (ret != 0) {
            listener.onError(ret);
        } else {
            // Trimmed to the reported length. Example: len[0] = 19 gives a 19-byte ATR.
            listener.onCardInfo(found[0], Arrays.copyOf(atr, len[0]));
        }
    }
}

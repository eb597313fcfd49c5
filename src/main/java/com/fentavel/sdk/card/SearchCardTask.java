/*
 * A search has two parts. The constructor raises the manager's searching flag on the caller's
 * thread, and then search polls the enabled readers on the executor until it finds a card, the
 * flag drops or the timeout passes. Readers are tried in a fixed order each round, and the first
 * card wins. run reports the outcome exactly once to the listener. SearchCardAndRecvTask shares
 * search and slotOf.
 */
package com.fentavel.sdk.card;

import com.fentavel.sdk.listener.OnSearchCardListener;

import java.util.Arrays;

/**
 * One card search on the SDK's executor: the readers chosen by selectCardType are polled until
 * a card is found, cancelSearchCard is called or the timeout (ms, 0 for none) passes.
 */
class SearchCardTask implements Runnable {
    private static final int POLL_INTERVAL_MS = 50;
    /**
     * Paired by index with PSAM_TYPES, for both the polling and slotOf.
     */
    private static final CardSlotNoEnum[] PSAM_SLOTS = {
            CardSlotNoEnum.SDK_ICC_SAM1, CardSlotNoEnum.SDK_ICC_SAM2, CardSlotNoEnum.SDK_ICC_SAM3};
    private static final CardReaderTypeEnum[] PSAM_TYPES = {
            CardReaderTypeEnum.PSIM1, CardReaderTypeEnum.PSIM2, CardReaderTypeEnum.PSIM3};

    final CardReaderManager manager;
    final CardReaderTypeEnum cardType;
    final int timeout;
    final OnSearchCardListener listener;
    final byte password;

    SearchCardTask(CardReaderManager manager, CardReaderTypeEnum cardType, int timeout,
                   OnSearchCardListener listener, byte password) {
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
        int ret = search(manager, cardType, timeout, found, data);
        if (ret == 0) {
            listener.onCardInfo(found[0], data[0]);
        } else {
            listener.onError(ret);
        }
    }

    /**
     * Polls the readers; 0 with found[0] and data[0] set, or SEARCH_TIMEOUT or SEARCH_CANCELLED.
     */
    static int search(CardReaderManager manager, CardReaderTypeEnum cardType, int timeout,
                      CardReaderTypeEnum[] found, byte[][] data) {
        // The manager's reader fields are assigned before selectCardType, so the loop polls the
        // same objects whose flags that call set.
        manager.icCard = manager.getICCard();
        manager.magCard = manager.getMAGCard();
        manager.rfCard = manager.getRFCard();
        manager.selectCardType(cardType);
        long waited = 0;
        // One buffer is shared by the magnetic and RF reads. Each result is copied out at its own
        // length.
        byte[] buffer = new byte[512];
        int[] len = new int[1];
        // If searching is already false, no reader is polled and SEARCH_CANCELLED is returned.
        while (manager.searching) {
            // The order is magnetic, then the user IC slot, then SAM1 to SAM3, then RF. A card
            // found earlier in a round hides the later ones.
            if (manager.magCard.isEnabled() && manager.magCard.readTracks(buffer, len) == 0) {
                found[0] = CardReaderTypeEnum.MAG_CARD;
                data[0] = Arrays.copyOf(buffer, len[0]);
                return 0;
            }
            if (manager.icCard.isSearched(CardSlotNoEnum.SDK_ICC_USERCARD)
                    && manager.icCard.checkCard(CardSlotNoEnum.SDK_ICC_USERCARD) == 0) {
                found[0] = CardReaderTypeEnum.IC_CARD;
                data[0] = new byte[0];
                return 0;
            }
            for (int i = 0; i < PSAM_SLOTS.length; i++) {
                if (manager.icCard.isSearched(PSAM_SLOTS[i]) && manager.icCard.checkCard(PSAM_SLOTS[i]) == 0) {
                    found[0] = PSAM_TYPES[i];
                    data[0] = new byte[0];
                    return 0;
                }
            }
            if (manager.rfCard.isEnabled() && manager.rfCard.detect(buffer, len) == 0) {
                found[0] = CardReaderTypeEnum.RF_CARD;
                data[0] = Arrays.copyOf(buffer, len[0]);
                return 0;
            }
            // The timeout is checked after a full round of polling. With 0 or a negative value the
            // search waits until a card appears or searching drops.
            if (timeout > 0 && waited >= timeout) {
                return OnSearchCardListener.SEARCH_TIMEOUT;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
            // waited counts only the sleeps, not the time spent in device calls. Example: timeout
            // 1000 gives 20 sleeps, so 21 rounds run before SEARCH_TIMEOUT.
            waited += POLL_INTERVAL_MS;
        }
        return OnSearchCardListener.SEARCH_CANCELLED;
    }

    /** The slot of a contact card found by search. */
    static CardSlotNoEnum slotOf(CardReaderTypeEnum found) {
        for (int i = 0; i < PSAM_TYPES.length; i++) {
            if (PSAM_TYPES[i] == found) return PSAM_SLOTS[i];
        }
        // Every type that is not a PSIM, IC_CARD included, maps to the user slot.
        return CardSlotNoEnum.SDK_ICC_USERCARD;
    }
}

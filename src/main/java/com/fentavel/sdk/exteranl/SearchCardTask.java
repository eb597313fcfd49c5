/*
 * Polls a single slot every 50 ms. It always reports exactly once and always clears searchBusy,
 * even if the listener throws.
 */
package com.fentavel.sdk.exteranl;

import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.listener.OnSearchCardListener;

/**
 * ExternalCardManager's search: polls the external reader until a card is found, the search is
 * cancelled or the timeout (ms from timeStart, 0 for none) passes, reports once, and clears
 * searchBusy. Creating it marks the manager busy, so a second search waits for this one.
 */
class SearchCardTask implements Runnable {
    private static final int POLL_INTERVAL_MS = 50;

    private final ExternalCardManager manager;
    private final int timeout;
    private final long timeStart;
    private final OnSearchCardListener listener;
    private final byte slot;

    /**
     * Runs on the caller's thread, so the manager is marked busy and searching before the task is
     * queued.
     */
    SearchCardTask(ExternalCardManager manager, int timeout, long timeStart, OnSearchCardListener listener, byte slot) {
        this.manager = manager;
        this.timeout = timeout;
        this.timeStart = timeStart;
        this.listener = listener;
        this.slot = slot;
        manager.searchBusy = true;
        manager.keepSearching = true;
    }

    @Override
    public void run() {
        try {
            while (manager.keepSearching) {
                if (manager.card.detect(slot) == 0) {
                    listener.onCardInfo(CardReaderTypeEnum.IC_CARD, new byte[0]);
                    return;
                }
                // Measured by the clock from timeStart, so time spent waiting in the queue counts.
                // Example: timeout 5000 with a start 2000 ms late leaves 3000 ms of polling.
                if (timeout > 0 && System.currentTimeMillis() - timeStart >= timeout) {
                    listener.onError(OnSearchCardListener.SEARCH_TIMEOUT);
                    return;
                }
                Thread.sleep(POLL_INTERVAL_MS);
            }
            // Reached when keepSearching is false at the loop check, including before the first
            // poll.
            listener.onError(OnSearchCardListener.SEARCH_CANCELLED);
        } catch (InterruptedException e) {
            listener.onError(OnSearchCardListener.SEARCH_CANCELLED);
        } finally {
            manager.searchBusy = false;
        }
    }
}

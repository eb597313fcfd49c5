/*
 * The magnetic reader used by card searches. enabled decides whether the search polls readTracks.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * The magnetic stripe reader.
 */
public class MagCard {
    private static MagCard instance;
    /**
     * Set only by the first getInstance. Later arguments are ignored.
     */
    private static SmartPosJni jni;
    private boolean enabled;

    private MagCard() {
    }

    public static MagCard getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            synchronized (MagCard.class) {
                if (instance == null) {
                    jni = smartPosJni;
                    instance = new MagCard();
                }
            }
        }
        return instance;
    }

    /** Whether a card search polls this reader. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    /** 0 when a card was swiped; tracks receives the track data and len[0] its length. */
    int readTracks(byte[] tracks, int[] len) {
        // Called by SearchCardTask.search every 50 ms while enabled, with its 512-byte buffer. The
        // result is trimmed to len[0].
        return jni.sdkMagRead(tracks, len);
    }

    public int magCardClose() {
        return jni.sdkMagClose();
    }
}

/*
 * Runnable that lets the executor call FingerprintDriver.transceive for a batch of command frames,
 * passing startIndex as its receive mode.
 */
package com.fentavel.sdk.fingerprint;

class FingerprintCommandTask implements Runnable {
    final String[] commands;
    final int startIndex;
    final FingerprintDriver owner;

    FingerprintCommandTask(FingerprintDriver owner, String[] commands, int startIndex) {
        this.owner = owner;
        this.commands = commands;
        this.startIndex = startIndex;
    }

    @Override
    public void run() {
        owner.transceive(commands, startIndex);
    }
}

package com.quarimex.lpfr.card

/**
 * The one seam between the pure APDU logic and an actual reader: send a complete command APDU, get the
 * complete response (body + SW) back. [ZcsCardChannel] implements it over the ZCS contact-card reader SDK.
 */
interface CardChannel {
    /** Transmit one complete command APDU and return the complete response APDU. */
    fun transmit(command: ByteArray): ByteArray
}

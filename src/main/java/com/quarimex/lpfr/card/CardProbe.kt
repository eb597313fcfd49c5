package com.quarimex.lpfr.card

import com.fentavel.sdk.card.CardSlotNoEnum
import java.math.BigDecimal

/**
 * Standalone card bring-up, independent of any POS transaction. Prints the ATR and the selected applet's
 * status word; with [extended], also fires an intentionally-wrong Sign Invoice and checks the card answers
 * with a real error SW rather than failing at the transport level.
 */
object CardProbe {

    fun run(extended: Boolean, log: (String) -> Unit) {
        try {
            // Without the SDK no slot can be opened, so a failure here ends the probe.
            ZcsCardChannel.initSdk()
        } catch (e: Throwable) {
            log("ZCS SDK init failed: $e")
            return
        }

        // Every slot is tried, and an exception in one slot is logged at the catch so the loop
        // moves on.
        for (slot in CardSlotNoEnum.values()) {
            val channel = ZcsCardChannel(slot)
            // A failing powerDown is ignored so the next slot is still probed.
            try {
                val atr = channel.reset().toHex()
                log("$slot ATR=$atr")
                val select = channel.transmit(Apdu.case4Short(0x00, 0xA4, 0x04, 0x00, SecureElement.AID))
                log("$slot Select SW=%04X data=%s".format(select.sw(), select.data().toHex()))

                // The Sign Invoice test runs only once the applet has accepted Select.
                if (extended && select.sw() == SecureElement.SW_OK) {
                    // Minimal request sent without a verified PIN → the card should answer with an error SW.
                    val header = SignInvoiceRequest(0, "1", "", 0, 0, BigDecimal.ONE, emptyList())
                    // These are the same command bytes that SecureElement.signInvoice sends.
                    val r = channel.transmit(Apdu.case4Extended(0x88, 0x13, 0x04, 0x00, header.encode()))
                    // If the response is under two bytes, sw() throws, and the catch logs it as a
                    // failure.
                    log("$slot Sign Invoice without PIN SW=%04X (expected an error SW, not a transport error)".format(r.sw()))
                }
            } catch (e: Exception) {
                log("$slot ${e.message}")
            } finally {
                runCatching { channel.powerDown() }
            }
        }
        log("Done.")
    }
}

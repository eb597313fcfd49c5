/*
 * Runs CardProbe with extended APDUs and checks its log. The log must show the SAM1 card's ATR, a
 * 9000 select, 6301 for signing without a PIN, a failed SAM2 reset, and Done. as the last line.
 */
package com.quarimex.lpfr.card

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CardProbeTest {
    @Test
    fun theProbeSelectsTheAppletInSam1AndGetsAnErrorForAnUnsignedInvoice() {
        val log = mutableListOf<String>()
        CardProbe.run(extended = true) { log += it }
        assertTrue(log.contains("SDK_ICC_SAM1 ATR=3BF81300008131FE454A434F5076323431B7"))
        assertTrue(log.any { it.startsWith("SDK_ICC_SAM1 Select SW=9000") })
        assertTrue(log.any { it.startsWith("SDK_ICC_SAM1 Sign Invoice without PIN SW=6301") })
        assertTrue(log.any { it.startsWith("SDK_ICC_SAM2 Card reset in SDK_ICC_SAM2 failed") })
        assertEquals("Done.", log.last())
    }
}

/*
 * Builds 48-byte NTP replies by hand to check how Sntp.parse accepts or refuses them, and how
 * Sntp.host pulls out a host name. reply() sets the leap/version/mode byte, the stratum byte, the
 * echoed originate timestamp at offset 24 and the receive and transmit timestamps at 32 and 40, as
 * the NTP packet format places them. Its default first byte means leap 0, version 4 and mode 4
 * (server).
 */
package com.quarimex.lpfr.time

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SntpTest {
    /**
     * parse must find this nonce echoed in the originate field; a reply carrying any other value
     * is refused.
     */
    private val nonce = ByteArray(8) { (it + 1).toByte() }

    private fun reply(receive: Long, transmit: Long, first: Int = 0b00_100_100, stratum: Int = 2, echo: ByteArray = nonce) =
        ByteArray(48).also {
            it[0] = first.toByte()
            it[1] = stratum.toByte()
            echo.copyInto(it, 24)
            Sntp.timestamp(receive).copyInto(it, 32)
            Sntp.timestamp(transmit).copyInto(it, 40)
        }

    @Test
    fun theServerTimeIsCorrectedByHalfTheNetworkDelay() {
        // sent at elapsed 1000, answered at 3100; the server held it for 2 s: 50 ms each way
        val sample = Sntp.parse(reply(1_700_000_000_000, 1_700_000_002_000), nonce, 1000, 3100)
        // The round trip is 3100 - 1000 = 2100 ms, the server held the request for 2000 ms, so
        // half of the remaining 100 ms is added to the transmit time; the sample is paired with
        // the elapsed reading of 3100.
        assertEquals(Sntp.Sample(1_700_000_002_050, 3100), sample)
    }

    @Test
    fun repliesThatCannotBeTrustedAreRefused() {
        fun refused(r: ByteArray) = runCatching { Sntp.parse(r, nonce, 0, 10) }.isFailure
        assertTrue(refused(reply(1_000, 1_000, first = 0b00_100_011)))           // a client, not a server
        assertTrue(refused(reply(1_000, 1_000, first = 0b11_100_100)))           // unsynchronized
        // Stratum 0 is refused even with a valid mode and echo.
        assertTrue(refused(reply(1_000, 1_000, stratum = 0)))
        assertTrue(refused(reply(1_000, 1_000, echo = ByteArray(8))))            // answers another request
    }

    @Test
    fun hostsAreTakenFromPlainNamesAndUrls() {
        assertEquals("localhost", Sntp.host("localhost:123"))
        // The scheme, port and path are all removed, leaving only the host.
        assertEquals("time.example", Sntp.host("ntp://time.example:123/x"))
    }
}

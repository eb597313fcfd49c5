/*
 * Tests SdcClock with injected elapsed-time and wall-time readers and a fake SNTP query, keeping
 * its state in a temporary clock.json. The tests move elapsed and wall by hand to show which of
 * the two the SDC time follows, and what a restarted clock reads back from the file.
 */
package com.quarimex.lpfr.time

import java.io.File
import java.nio.file.Files
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SdcClockTest {
    private val state = File(Files.createTempDirectory("clock").toFile(), "clock.json")
    private var elapsed = 50_000L
    private var wall = 9_000_000L

    /**
     * Every sync returns server time 1,000,000,000 ms, paired with the elapsed reading at that
     * moment (50,000 at first).
     */
    private fun clock() = SdcClock(state, { elapsed }, { wall }, { _, e -> Sntp.Sample(1_000_000_000L, e()) })

    @Test
    fun aSyncedClockRunsOnTheMonotonicClockAndIsHeldAtTheLastSignedTime() {
        val clock = clock()
        assertNull(clock.now())
        assertTrue(clock.needsSync())
        clock.sync("localhost")
        assertFalse(clock.needsSync())
        wall += 3_600_000 // the wall clock jumps; the SDC time does not
        elapsed += 5_000
        // 1,000,000,000 + 5,000 ms elapsed since the sync; the hour that the wall clock jumped is
        // not counted.
        assertEquals(Instant.ofEpochMilli(1_000_005_000), clock.now())
        clock.signed(Instant.ofEpochMilli(1_000_030_000))
        assertEquals(Instant.ofEpochMilli(1_000_030_000), clock.now()) // 25 s behind: held
        clock.signed(Instant.ofEpochMilli(1_000_090_000))
        assertNull(clock.now()) // 85 s behind: no time at all
    }

    @Test
    fun aNewClockFallsBackOnThePersistedWallOffset() {
        clock().sync("localhost")
        wall += 10_000
        val restarted = clock()
        // The restarted clock uses the wall offset saved at the sync: wall moved 10,000 ms, so it
        // reads 1,000,010,000, and it still asks for a sync.
        assertEquals(Instant.ofEpochMilli(1_000_010_000), restarted.now())
        assertTrue(restarted.needsSync())
    }
}

package com.quarimex.lpfr.time

import com.quarimex.lpfr.audit.AuditStore
import org.json.JSONObject
import java.io.File
import java.time.Duration
import java.time.Instant

/**
 * The signing-time clock.
 *
 * The time is the SNTP time re-anchored to the monotonic clock [elapsed], so changes to
 * the wall clock do not move it. Without a live sync, the offset to the wall clock
 * persisted in [stateFile] is used instead. The clock does not go back behind the last
 * signed time by up to [maxBackStep]; a larger step back yields no time at all.
 */
class SdcClock(
    private val stateFile: File,
    private val elapsed: () -> Long,
    private val wall: () -> Long = System::currentTimeMillis,
    private val query: (server: String, elapsed: () -> Long) -> Sntp.Sample =
        { server, clock -> Sntp.query(server, clock) },
) {
    // The anchor lives only in this process; the wall-clock offset and the last sync and
    // signing times are persisted in the state file.
    private var anchor: Sntp.Sample? = null
    private var wallOffset: Long? = null
    private var lastSync: Instant? = null
    private var lastSigned: Instant? = null

    init {
        if (stateFile.exists()) {
            val persisted = JSONObject(stateFile.readText())
            // org.json drops keys put with a null value, so a missing key means no offset; optLong
            // alone would give 0.
            wallOffset = if (persisted.has("wallOffsetMs")) persisted.optLong("wallOffsetMs") else null
            // A missing key reads as an empty string here, which stands for no time.
            lastSync = persisted.optString("lastSync").takeIf { it.isNotEmpty() }?.let(Instant::parse)
            lastSigned = persisted.optString("lastSigned").takeIf { it.isNotEmpty() }?.let(Instant::parse)
        }
    }

    /** True once this instance has synced against an NTP server. */
    val synced: Boolean @Synchronized get() = anchor != null

    /**
     * The SDC time in UTC, or null when no time source is available. The source is the
     * live NTP re-anchor when present, else the persisted offset to the wall clock. A
     * time up to [maxBackStep] before the last signed time is held at the last signed
     * time; a time further back than that is null.
     */
    @Synchronized
    fun now(): Instant? {
        // NTP time plus the monotonic time since the sample. Example: a sample of 1,000,000 taken
        // at elapsed 40,000, read at elapsed 45,000, gives 1,005,000.
        val t = anchor?.let { it.ntpMillis + (elapsed() - it.elapsedMillis) }
            ?: wallOffset?.let { wall() - it }
            ?: return null
        val instant = Instant.ofEpochMilli(t)
        val floor = lastSigned ?: return instant
        if (!instant.isBefore(floor)) return instant
        // A small step back is held at the floor; a larger one gives no usable time.
        return if (Duration.between(instant, floor) <= maxBackStep) floor else null
    }

    /**
     * True when no time can be read, when this instance has not synced yet, or when the
     * last sync is [syncEvery] or more ago.
     */
    @Synchronized
    fun needsSync(): Boolean {
        val t = now() ?: return true
        // lastSync is an NTP time, so it is compared against the SDC time, not the wall clock.
        return anchor == null || lastSync == null || Duration.between(lastSync, t) >= syncEvery
    }

    /**
     * Sync against [server]. The sample is re-anchored to the monotonic clock; the
     * wall-clock offset is computed from the wall clock read at that same instant.
     */
    fun sync(server: String) {
        // The network exchange runs outside the lock, so a slow or timed-out query does not block
        // now() or signed(). If it throws, no state changes.
        val sample = query(server, elapsed)
        synchronized(this) {
            anchor = sample
            // The offset is the wall clock minus the NTP time at the same instant, so now() can
            // recover NTP time as wall() minus offset. Example: wall 1,000,500 and NTP 1,000,000
            // give an offset of 500, and a later wall reading of 1,002,500 reads as 1,002,000.
            wallOffset = wall() - (sample.ntpMillis + (elapsed() - sample.elapsedMillis))
            lastSync = Instant.ofEpochMilli(sample.ntpMillis)
            save()
        }
    }

    /**
     * Records the signing time just consumed; the recorded time never decreases.
     */
    @Synchronized
    fun signed(t: Instant) {
        // An earlier t is ignored, so the floor in now() only moves forward. The state is saved
        // either way.
        if (lastSigned == null || !lastSigned!!.isAfter(t)) lastSigned = t
        save()
    }

    /** Writes the persisted state atomically. */
    private fun save() {
        // The parent directory may not exist before the first write.
        stateFile.parentFile?.mkdirs()
        AuditStore.writeAtomically(
            stateFile,
            JSONObject()
                .put("wallOffsetMs", wallOffset)
                .put("lastSync", lastSync?.toString())
                .put("lastSigned", lastSigned?.toString())
                .toString(),
        )
    }

    companion object {
        const val DEFAULT_SERVER = "0.pool.ntp.org"
        val syncEvery: Duration = Duration.ofHours(24)

        // How far behind the last signed time the clock may read and still be held there.
        val maxBackStep: Duration = Duration.ofMinutes(1)
    }
}

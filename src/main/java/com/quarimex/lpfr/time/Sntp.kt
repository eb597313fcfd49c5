package com.quarimex.lpfr.time

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URI
import java.nio.ByteBuffer
import java.security.SecureRandom

/**
 * A minimal SNTP client. It only reads the server time; the device clock is not adjusted.
 */
object Sntp {

    /** Seconds between the NTP epoch (1900) and the Unix epoch (1970). */
    private const val SECONDS_1900_TO_1970 = 2_208_988_800L

    /** One exchange's result: the SDC time, and the monotonic time it was read at. */
    data class Sample(val ntpMillis: Long, val elapsedMillis: Long)

    /** The request nonce must be unpredictable: it is what ties a reply to a query. */
    private val random = SecureRandom()

    /**
     * The server host, accepting either a bare host[:port] value or a URL such as
     * `ntp://host`. A URL without a host is returned unchanged.
     */
    fun host(server: String): String =
        if (server.contains("://")) URI(server).host ?: server
        else server.substringBefore(':').substringBefore('/')

    /**
     * One exchange with [server], with the round trip corrected out. [elapsed] is the
     * monotonic clock the returned sample is anchored to.
     */
    fun query(server: String, elapsed: () -> Long, port: Int = 123, timeoutMs: Int = 5_000): Sample {
        val request = ByteArray(48).also { it[0] = 0b00_100_011 }   // leap 0, v4, client
        // A random nonce in the transmit timestamp field; the server echoes it back.
        val nonce = ByteArray(8).also { random.nextBytes(it) }
        nonce.copyInto(request, 40)

        return DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs
            val address = InetAddress.getByName(host(server))

            val t0 = elapsed()
            socket.send(DatagramPacket(request, request.size, address, port))
            val reply = DatagramPacket(ByteArray(48), 48)
            // This throws once timeoutMs passes with no reply, and use closes the socket. A reply
            // longer than 48 bytes is truncated.
            socket.receive(reply)
            val t3 = elapsed()

            parse(reply.data, nonce, t0, t3)
        }
    }

    /**
     * Validates a 48-byte reply and computes the corrected time.
     */
    internal fun parse(r: ByteArray, nonce: ByteArray, t0: Long, t3: Long): Sample {
        val mode = r[0].toInt() and 0b111
        val leap = r[0].toInt() shr 6 and 0b11
        val stratum = r[1].toInt() and 0xFF
        require(mode == 4 || mode == 5) { "Not a server reply (mode $mode)" }
        // Leap 3 marks an unsynchronized clock; stratum 0 or 16 is not a usable time source.
        require(leap != 0b11 && stratum in 1..15) { "Server not synchronized (leap $leap, stratum $stratum)" }
        // The originate timestamp (bytes 24-32) must echo the nonce we sent, or this
        // reply belongs to some other exchange.
        require(r.copyOfRange(24, 32).contentEquals(nonce)) { "Reply does not answer our request" }

        val t1 = millis(r, 32)      // 32-40: receive timestamp, server clock
        val t2 = millis(r, 40)      // 40-48: transmit timestamp, server clock
        require(t2 > 0) { "Empty transmit timestamp" }

        // The server's transmit time plus half the network part of the round trip.
        val corrected = t2 + ((t3 - t0) - (t2 - t1)) / 2
        return Sample(ntpMillis = corrected, elapsedMillis = t3)
    }

    private fun millis(r: ByteArray, at: Int): Long {
        val buf = ByteBuffer.wrap(r, at, 8)
        // The masks read both fields as unsigned 32-bit values.
        val seconds = buf.int.toLong() and 0xFFFF_FFFFL
        val fraction = buf.int.toLong() and 0xFFFF_FFFFL
        // The 32-bit fraction scaled to milliseconds. A fraction of 0x80000000 is 500 ms, and
        // fraction * 1000 stays below 2^42, so it fits in a Long.
        return (seconds - SECONDS_1900_TO_1970) * 1000 + (fraction * 1000 ushr 32)
    }

    internal fun timestamp(unixMillis: Long): ByteArray {
        val seconds = unixMillis / 1000 + SECONDS_1900_TO_1970
        // The shift comes before the division to keep precision. For example, 500 ms becomes 2^31.
        val fraction = (unixMillis % 1000 shl 32) / 1000
        return ByteBuffer.allocate(8).putInt(seconds.toInt()).putInt(fraction.toInt()).array()
    }
}

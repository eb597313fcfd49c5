package com.quarimex.lpfr.card

/**
 * APDU command builders.
 *
 * The applet commands use CLA 0x88; the Select that opens the session is sent with CLA 0x00 via
 * [Apdu.case4Short].
 */
object Apdu {

    /** Header: CLA INS P1 P2 with no data and no Le. */
    private fun header(cla: Int, ins: Int, p1: Int, p2: Int): ByteArray =
        byteArrayOf(cla.toByte(), ins.toByte(), p1.toByte(), p2.toByte())

    /** Case 2 short, e.g. Get SE Version (Le=0), Amount Status (Le=0). Response ≤ 0x100 bytes. */
    fun case2Short(cla: Int, ins: Int, p1: Int, p2: Int): ByteArray =
        header(cla, ins, p1, p2) + byteArrayOf(0x00)

    /** Case 2 extended: Le = 00 00 00 → 0x10000 bytes (export certificate, export public key). */
    fun case2Extended(cla: Int, ins: Int, p1: Int, p2: Int): ByteArray =
        header(cla, ins, p1, p2) + byteArrayOf(0x00, 0x00, 0x00)

    /**
     * Case 3 short: CLA INS P1 P2 Lc data. Data 1..255 bytes — Verify PIN (4). No Le byte.
     */
    fun case3(cla: Int, ins: Int, p1: Int, p2: Int, data: ByteArray): ByteArray {
        // Lc is a single byte, so more than 255 bytes cannot be encoded, and an empty body would
        // need a different case.
        require(data.size in 1..0xFF) { "Case 3 short APDU needs 1..255 data bytes, got ${data.size}" }
        return header(cla, ins, p1, p2) + byteArrayOf(data.size.toByte()) + data
    }

    /** Case 4 short: CLA INS P1 P2 Lc data, Le=0. Data 1..255 bytes — Select SE (16-byte AID). */
    fun case4Short(cla: Int, ins: Int, p1: Int, p2: Int, data: ByteArray): ByteArray {
        require(data.size in 1..0xFF) { "Case 4 short APDU needs 1..255 data bytes, got ${data.size}" }
        // The trailing 0x00 is Le, which in a short APDU asks for up to 256 response bytes.
        return header(cla, ins, p1, p2) + byteArrayOf(data.size.toByte()) + data + byteArrayOf(0x00)
    }

    /**
     * Case 4 extended: CLA INS P1 P2, `00 Lc2 Lc3`, data, `Le` (2 bytes, Le=0 ⇒ 0x10000). Data 1..65535 bytes
     * — Sign Invoice.
     */
    fun case4Extended(cla: Int, ins: Int, p1: Int, p2: Int, data: ByteArray): ByteArray {
        require(data.size in 1..0xFFFF) { "Extended APDU needs 1..65535 data bytes, got ${data.size}" }
        // The extended Lc is a 0x00 marker followed by the length, big-endian. For example, 300
        // bytes gives 00 01 2C.
        val lc = byteArrayOf(0x00, (data.size shr 8).toByte(), data.size.toByte())
        // The two-byte Le 00 00 asks for up to 65536 response bytes and is only valid after the
        // extended Lc.
        return header(cla, ins, p1, p2) + lc + data + byteArrayOf(0x00, 0x00)
    }
}

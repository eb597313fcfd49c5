package com.quarimex.lpfr.card

import java.nio.ByteBuffer

/**
 * The TaxCore secure-element applet session over a [CardChannel]: select, version, PIN verification,
 * invoice signing, certificate and key export, and amount status.
 */
class SecureElement(private val channel: CardChannel) {

    /** Open the session. Returns the FCI (hardware type, applet version, SE number, ...). */
    fun select(): ByteArray = expectOk(
        "Select SE applet",
        channel.transmit(Apdu.case4Short(0x00, 0xA4, 0x04, 0x00, AID)),
        ins = 0xA4,
    )

    // ---- Applet version → PIN code page ----

    /** Applet version as three unsigned 32-bit numbers (major, minor, patch). */
    fun getVersion(): List<Long> {
        // The response is exactly 12 bytes, parsed as three 4-byte fields.
        val resp = expectOk("Get SE Version", channel.transmit(Apdu.case2Short(0x88, 0x08, 0x00, 0x00)), ins = 0x08)
        if (resp.size != 12) throw CardException("Get SE Version: expected 12 bytes, got ${resp.size}")
        // ByteBuffer reads big-endian, and the mask keeps values at or above 2^31 positive.
        return List(3) { i -> ByteBuffer.wrap(resp, i * 4, 4).int.toLong() and 0xFFFF_FFFFL }
    }

    /** Verify a 4-digit PIN, sent as ASCII digits or as raw digit values 0-9. */
    fun verifyPin(pin: String, asciiFormat: Boolean) {
        // This throws IllegalArgumentException, not CardException, before anything is sent.
        require(pin.length == 4 && pin.all { it in '0'..'9' }) { "PIN must be 4 digits" }
        // For example, the digit '7' is sent as 0x37 in ASCII format and as 0x07 as a raw value.
        val bytes = ByteArray(4) { i ->
            val code = pin[i].code
            (if (asciiFormat) code else code - '0'.code).toByte()
        }
        expectOk("Verify PIN", channel.transmit(Apdu.case3(0x88, 0x11, 0x00, 0x00, bytes)), ins = 0x11)
    }

    fun signInvoice(request: SignInvoiceRequest): SignedInvoice = SignedInvoice.parse(
        expectOk(
            "Sign Invoice",
            channel.transmit(Apdu.case4Extended(0x88, 0x13, 0x04, 0x00, request.encode())),
            ins = 0x13,
        )
    )

    fun exportCertificate(): ByteArray =
        expectOk("Export Certificate", channel.transmit(Apdu.case2Extended(0x88, 0x04, 0x04, 0x00)), ins = 0x04)

    fun exportTaxCorePublicKey(): ByteArray =
        expectOk("Export TaxCore Public Key", channel.transmit(Apdu.case2Extended(0x88, 0x07, 0x04, 0x00)), ins = 0x07)

    fun amountStatus(): AmountStatus {
        val resp = expectOk("Amount Status", channel.transmit(Apdu.case2Short(0x88, 0x14, 0x04, 0x00)), ins = 0x14)
        // The response holds two 7-byte amounts: sale-and-refund at offset 0 and the limit at
        // offset 7.
        if (resp.size != 14) throw CardException("Amount Status: expected 14 bytes, got ${resp.size}")
        return AmountStatus(SignedInvoice.amount7(resp, 0), SignedInvoice.amount7(resp, 7))
    }

    companion object {
        /** The TaxCore applet AID, shared by [select]; exposed so a bare Select step can reuse it. */
        val AID = byteArrayOf(
            0xA0.toByte(), 0x00, 0x00, 0x07, 0x48, 0x46, 0x4A, 0x49, 0x2D, 0x54, 0x61, 0x78, 0x43, 0x6F, 0x72, 0x65,
        )

        const val SW_OK = 0x9000

        /**
         * Whether the applet takes the PIN as ASCII digits ("0000") rather than raw digit values 0-9:
         * true from version 3.2.2 on.
         */
        fun pinIsAscii(version: List<Long>): Boolean {
            // Destructuring needs at least three elements, which getVersion always returns.
            val (major, minor, patch) = version
            // The comparison is numeric, so 3.2.1 → false, 3.2.2 → true, 3.10.0 → true and 4.0.0 →
            // true.
            return major > 3 || (major == 3L && (minor > 2 || (minor == 2L && patch >= 2)))
        }

        /**
         * Fiscal posCode for a [CardException], or null when its status word has no mapping.
         * A failure without a status word maps to 2220.
         */
        fun posCode(e: CardException): String? = when (e.sw) {
            0x6301 -> "1500"
            0x6302, 0x6303 -> "2100"
            0x6305, 0x6307 -> "2210"
            0x6310 -> "2110"
            // 0x6A80 has a mapping only when Sign Invoice (INS 0x13) returns it.
            0x6A80 -> if (e.ins == 0x13) "2310" else null
            // No status word means a short response or a wrong-length body, such as from
            // getVersion or amountStatus.
            null -> "2220"
            else -> null
        }
    }

    private fun expectOk(op: String, resp: ByteArray, ins: Int): ByteArray {
        val sw = resp.sw()
        // INS and SW are carried so that posCode can map the failure.
        if (sw != SW_OK) throw CardException("$op failed: SW=%04X".format(sw), ins, sw)
        return resp.data()
    }
}

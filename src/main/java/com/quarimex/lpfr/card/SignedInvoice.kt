package com.quarimex.lpfr.card

import java.math.BigDecimal
import java.nio.ByteBuffer

/**
 * A signed invoice as returned by the card for `sign_invoice`:
 *
 * ```
 * offset  size  field
 *      0     8  date/time (UTC millis)
 *     48     1  invoice_type
 *     49     1  transaction_type
 *     50     7  amount
 *     57     4  type_counter               (BE)
 *     61     4  total_counter              (BE)
 *     65   256  encrypted internal data    (or 512)
 *    end-256 256  signature
 *           —
 *    577 or 833 bytes total
 * ```
 *
 * The encrypted internal data and the signature are kept opaque.
 */
class SignedInvoice(
    val dateTimeUtcMillis: Long,
    val invoiceType: Int,
    val transactionType: Int,
    val amount: BigDecimal,
    val typeCounter: Long,
    val totalCounter: Long,
    val encryptedInternalData: ByteArray,
    val signature: ByteArray,
    /** The full card response. */
    val raw: ByteArray
) {
    companion object {
        /**
         * Bytes 8..47 count towards the header but are not parsed here.
         */
        private const val HEADER = 48 + 1 + 1 + 7 + 4 + 4 // 65
        private const val SIGNATURE = 256

        fun parse(data: ByteArray): SignedInvoice {
            // For example, 577 - 65 - 256 = 256 and 833 - 65 - 256 = 512; any other size is
            // rejected.
            val internal = data.size - HEADER - SIGNATURE
            if (internal != 256 && internal != 512) {
                throw CardException("Signed invoice: expected 577 or 833 bytes, got ${data.size}")
            }
            val buf = ByteBuffer.wrap(data)
            return SignedInvoice(
                dateTimeUtcMillis = buf.getLong(0),
                invoiceType = data[48].toInt() and 0xFF,
                transactionType = data[49].toInt() and 0xFF,
                amount = amount7(data, 50),
                typeCounter = buf.getInt(57).toLong() and 0xFFFFFFFFL,
                totalCounter = buf.getInt(61).toLong() and 0xFFFFFFFFL,
                encryptedInternalData = data.copyOfRange(HEADER, data.size - SIGNATURE),
                signature = data.copyOfRange(data.size - SIGNATURE, data.size),
                raw = data
            )
        }

        /** A 7-byte big-endian amount in units of 1/10000. */
        fun amount7(data: ByteArray, offset: Int): BigDecimal {
            var units = 0L
            // Seven bytes hold at most 2^56 - 1, so the result is never negative.
            for (i in 0 until 7) units = (units shl 8) or (data[offset + i].toLong() and 0xFF)
            // A scale of 4 places the point: 123457 units become 12.3457.
            return BigDecimal.valueOf(units, 4)
        }
    }
}

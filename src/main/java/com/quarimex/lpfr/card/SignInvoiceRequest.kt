package com.quarimex.lpfr.card

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer

/**
 * `sign_invoice` request payload.
 *
 * Layout: 8-byte date/time, two 20-byte IDs, invoice type, transaction type,
 * a 7-byte amount, the tax-category count, then one (category, 7-byte amount)
 * pair per tax category. At most [MAX_CATEGORIES] categories are allowed;
 * [encode] enforces this.
 */
data class SignInvoiceRequest(
    /** POS date/time as UTC milliseconds. */
    val dateTimeUtcMillis: Long,
    val taxpayerId: String,
    val buyerId: String,
    val invoiceType: Int,
    val transactionType: Int,
    val amount: BigDecimal,
    val taxCategories: List<Pair<Int, BigDecimal>>
) {
    fun encode(): ByteArray {
        // The count is written below as a single byte, so this limit also keeps it within 0..255.
        require(taxCategories.size <= MAX_CATEGORIES) { "At most $MAX_CATEGORIES tax categories" }
        val out = ByteArrayOutputStream()
        out.write(ByteBuffer.allocate(8).putLong(dateTimeUtcMillis).array())
        out.write(id20(taxpayerId))
        out.write(id20(buyerId))
        // write(Int) keeps only the low 8 bits, so the types and each category byte must be in
        // 0..255.
        out.write(invoiceType)
        out.write(transactionType)
        out.write(amount7(amount))
        out.write(taxCategories.size)
        for ((rate, percentage) in taxCategories) {
            out.write(rate)
            out.write(amount7(percentage))
        }
        return out.toByteArray()
    }

    companion object {
        const val MAX_CATEGORIES = 12

        /** A 20-byte ASCII ID field, left-padded with zeros when shorter. */
        fun id20(id: String): ByteArray {
            // Encoding replaces non-ASCII characters with '?', so the check below rejects them
            // rather than letting them be substituted.
            val ascii = id.toByteArray(Charsets.US_ASCII)
            require(ascii.size <= 20 && id.all { it.code < 128 }) {
                "ID longer than 20 ASCII characters: $id"
            }
            // Pads with 0x00 bytes, so "AB" becomes 18 zero bytes, then 0x41 0x42.
            return ByteArray(20 - ascii.size) + ascii
        }

        /**
         * A 7-byte amount, big-endian, in units of 1/10000 (four decimal places).
         */
        fun amount7(amount: BigDecimal): ByteArray {
            require(amount.signum() >= 0) { "Amount must not be negative: $amount" }
            // For example, 12.34567 rounds to 12.3457, giving 123457 units; longValueExact throws
            // if the value exceeds a Long.
            val units = amount.setScale(4, RoundingMode.HALF_UP).movePointRight(4).longValueExact()
            require(units < (1L shl 56)) { "Amount does not fit in 7 bytes: $amount" }
            // The check above guarantees the top byte of the 8-byte big-endian long is zero, so
            // dropping it loses nothing.
            return ByteBuffer.allocate(8).putLong(units).array().copyOfRange(1, 8)
        }
    }
}

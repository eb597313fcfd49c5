package com.quarimex.lpfr.invoice

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import kotlin.text.Charsets

/// Адрес проверки чека: полезная нагрузка с MD5 на конце, закодированная в Base64.
object VerificationUrl {

    // Поля перечислены в порядке их записи в полезную нагрузку.
    data class Fields(
        val requestedBy: String, // 1.  Запросил — UID (8 символов)
        val signedBy: String, // 2.  Подписал — UID (8 символов)
        val totalCounter: Long, // 3.  Порядковый номер общего счётчика
        val transactionTypeCounter: Long, // 4.  Счётчик операций данного типа
        val totalAmount: BigDecimal, // 5.  Общая сумма чека
        val dateTimeUtcMillis: Long, // 6.  Дата/время чека, UTC, мс
        val invoiceType: Int, // 7.  код вида чека
        val transactionType: Int, // 8.  код типа операции
        val buyerId: String?, // 9.  Buyer ID (до 20 байт ASCII)
        val encryptedInternalData: ByteArray, // 10. 256/512 байт
        val signature: ByteArray, // 11. всегда 256 байт
    )

    /// Полный адрес вида baseUrl + URL-кодированный Base64(payload ‖ MD5).
    fun build(baseUrl: String, f: Fields): String {
        val raw = encode(f)
        val token = Base64.getEncoder()
            .encodeToString(raw)
        /**
         * URL-encoding escapes the Base64 characters +, / and =.
         */
        return baseUrl + URLEncoder.encode(token, Charsets.UTF_8.name())
    }

    fun encode(f: Fields): ByteArray {
        // Lengths are counted in characters, and each UID fills a fixed 8-byte slot.
        require(f.requestedBy.length == 8 && f.signedBy.length == 8) { "UIDs are 8 characters" }
        // A null buyer ID becomes zero bytes, so only a 0 length byte is written.
        val buyer = (f.buyerId ?: "").toByteArray(Charsets.US_ASCII)
        require(buyer.size <= 20) { "Buyer ID longer than 20 bytes" }
        require(f.encryptedInternalData.size == 256 || f.encryptedInternalData.size == 512)
        require(f.signature.size == 256)

        fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

        val out = java.io.ByteArrayOutputStream()
        out.write(3) // ведущий байт 3
        out.write(f.requestedBy.toByteArray(Charsets.US_ASCII))
        out.write(f.signedBy.toByteArray(Charsets.US_ASCII))
        out.write(le(4).putInt(f.totalCounter.toInt()).array())
        out.write(le(4).putInt(f.transactionTypeCounter.toInt()).array())
        // сумма с четырьмя знаками после запятой как целое число
        val totalCents = f.totalAmount.setScale(4, RoundingMode.HALF_UP)
            .movePointRight(4).longValueExact()
        // For example, 12.345 becomes 12.3450, then 123450; longValueExact throws if the result
        // exceeds a Long.
        out.write(le(8).putLong(totalCents).array())
        // время пишется в порядке big-endian
        out.write(ByteBuffer.allocate(8).putLong(f.dateTimeUtcMillis).array())
        // Only the low 8 bits of each code are written.
        out.write(f.invoiceType)
        out.write(f.transactionType)
        out.write(buyer.size)
        out.write(buyer)
        out.write(f.encryptedInternalData)
        out.write(f.signature)

        // The hash covers the whole payload, from the leading 3 through the signature.
        val mdHash = MessageDigest.getInstance("MD5").digest(out.toByteArray())
        // With no buyer ID and 256-byte internal data, 556 payload bytes plus 16 hash bytes gives
        // 572.
        return out.toByteArray() + mdHash
    }
}

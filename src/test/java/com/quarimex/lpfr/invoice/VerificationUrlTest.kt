/*
 * Checks the binary payload behind the verification URL field by field, then checks that the URL
 * carries it unchanged. The payload holds a version byte, the two 8-character UIDs, both counters
 * and the amount in little-endian order, the time in big-endian order, the types, the
 * length-prefixed buyerId, the two 256-byte blocks, and an MD5 of everything before it.
 */
package com.quarimex.lpfr.invoice

import java.math.BigDecimal
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VerificationUrlTest {
    private val fields = VerificationUrl.Fields(
        requestedBy = "AB12CD34", signedBy = "EF56GH78", totalCounter = 258, transactionTypeCounter = 13,
        totalAmount = BigDecimal("12.345"), dateTimeUtcMillis = 0x0102030405L, invoiceType = 0, transactionType = 1,
        buyerId = "10:123", encryptedInternalData = ByteArray(256) { 7 }, signature = ByteArray(256) { 9 },
    )

    @Test
    fun thePayloadIsLaidOutFieldByFieldAndEndsWithItsMd5() {
        val raw = VerificationUrl.encode(fields)
        // The parts sum to 578 bytes; the 6 is the byte length of "10:123".
        assertEquals(1 + 8 + 8 + 4 + 4 + 8 + 8 + 1 + 1 + 1 + 6 + 256 + 256 + 16, raw.size)
        val b = ByteBuffer.wrap(raw)
        assertEquals(3, raw[0].toInt())
        assertEquals("AB12CD34EF56GH78", String(raw, 1, 16, Charsets.US_ASCII))
        b.order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(258, b.getInt(17))
        assertEquals(13, b.getInt(21))
        // The amount is scaled by 10,000: 12.345 is stored as 123450.
        assertEquals(123450L, b.getLong(25))
        b.order(ByteOrder.BIG_ENDIAN)
        // The time alone is read big-endian; 0x0102030405 has distinct bytes, so a wrong byte
        // order would fail this check.
        assertEquals(0x0102030405L, b.getLong(33))
        // raw[43] holds the buyerId length, 6, and the buyerId text follows it from offset 44.
        assertEquals(listOf(0, 1, 6), listOf(raw[41], raw[42], raw[43]).map { it.toInt() })
        assertEquals("10:123", String(raw, 44, 6, Charsets.US_ASCII))
        val body = raw.copyOfRange(0, raw.size - 16)
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(body), raw.copyOfRange(raw.size - 16, raw.size))
    }

    @Test
    fun theUrlCarriesTheUrlEncodedBase64Payload() {
        val url = VerificationUrl.build("https://v.example/?vl=", fields)
        assertTrue(url.startsWith("https://v.example/?vl="))
        // The token after the prefix is URL-encoded, so Base64 characters such as +, / and =
        // survive the query string; decoding restores exactly what encode() produced.
        val token = URLDecoder.decode(url.removePrefix("https://v.example/?vl="), "UTF-8")
        assertArrayEquals(VerificationUrl.encode(fields), Base64.getDecoder().decode(token))
    }

    @Test(expected = IllegalArgumentException::class)
    fun uidsMustBeEightCharacters() {
        // A UID of 5 characters instead of 8 makes encode throw IllegalArgumentException.
        VerificationUrl.encode(fields.copy(signedBy = "SHORT"))
    }
}

/*
 * Unit tests of the card byte formats. They cover the Apdu builders and status-word helpers,
 * SignInvoiceRequest encoding and its limits, SignedInvoice parsing, and SecureElement's
 * PIN-format and error-code choices.
 */
package com.quarimex.lpfr.card

import java.math.BigDecimal
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CardCodecTest {
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun apduCasesCarryTheirLengthFields() {
        assertEquals("8808000000", Apdu.case2Short(0x88, 0x08, 0, 0).toHex())
        assertEquals("88040400000000", Apdu.case2Extended(0x88, 0x04, 4, 0).toHex())
        assertEquals("881100000431323334", Apdu.case3(0x88, 0x11, 0, 0, "1234".toByteArray()).toHex())
        assertEquals("00A4040002A00000", Apdu.case4Short(0x00, 0xA4, 4, 0, hex("A000")).toHex())
        val ext = Apdu.case4Extended(0x88, 0x13, 4, 0, ByteArray(300))
        // Extended case 4 is four header bytes, then 00 and 012C = 300 as the length, 300 data
        // bytes and a two-byte Le of 0000. That makes 4 + 3 + 300 + 2 = 309 bytes.
        assertEquals("88130400" + "00012C", ext.copyOfRange(0, 7).toHex())
        assertEquals(4 + 3 + 300 + 2, ext.size)
        assertEquals("0000", ext.copyOfRange(ext.size - 2, ext.size).toHex())
        assertEquals(0x6301, hex("AB6301").sw())
        assertArrayEquals(hex("AB"), hex("AB9000").data())
    }

    @Test(expected = IllegalArgumentException::class)
    fun aShortApduRefusesMoreThan255Bytes() {
        // 256 data bytes do not fit the one-byte Lc of a short APDU.
        Apdu.case3(0x88, 0x11, 0, 0, ByteArray(256))
    }

    @Test
    fun signInvoiceRequestEncodesIdsAmountsAndCategories() {
        val r = SignInvoiceRequest(0x0102030405060708L, "123456789", "", 4, 1, BigDecimal("12.34567"),
            listOf(1 to BigDecimal("2.5"), 3 to BigDecimal.ZERO))
        val b = r.encode()
        // The layout is an 8-byte id, taxpayer and buyer ids zero-padded on the left to 20 bytes,
        // two one-byte type fields and a 7-byte amount. A category count follows, then 1 + 7 bytes
        // per category, giving 74 bytes here.
        assertEquals(8 + 20 + 20 + 1 + 1 + 7 + 1 + 2 * 8, b.size)
        assertEquals("0102030405060708", b.copyOfRange(0, 8).toHex())
        assertArrayEquals(ByteArray(11) + "123456789".toByteArray(), b.copyOfRange(8, 28))
        assertArrayEquals(ByteArray(20), b.copyOfRange(28, 48))
        // Amounts are big-endian counts of 1/10000, rounded. 12.34567 gives 123457 = 0x01E241, and
        // the 2.5 below gives 25000 = 0x61A8.
        assertEquals("0401" + "0000000001E241" + "02", b.copyOfRange(48, 58).toHex())
        assertEquals("01" + "000000000061A8" + "03" + "00000000000000", b.copyOfRange(58, 74).toHex())
    }

    @Test
    fun signInvoiceRequestRefusesWhatTheCardCannotHold() {
        fun fails(r: SignInvoiceRequest) = runCatching { r.encode() }.isFailure
        val ok = SignInvoiceRequest(0, "1", "", 0, 0, BigDecimal.ONE, emptyList())
        // Each copy breaks one limit: a 21-character taxpayer id, a Cyrillic buyer id, a negative
        // amount, or thirteen tax categories.
        assertTrue(fails(ok.copy(taxpayerId = "1".repeat(21))))
        assertTrue(fails(ok.copy(buyerId = "Ђ")))
        assertTrue(fails(ok.copy(amount = BigDecimal("-1"))))
        assertTrue(fails(ok.copy(taxCategories = List(13) { 1 to BigDecimal.ONE })))
        assertFalse(fails(ok))
    }

    @Test
    fun signedInvoiceParsesTheCardsLayout() {
        val raw = ByteBuffer.allocate(577).putLong(1234567L).put(ByteArray(40)).put(0).put(1)
            .put(hex("0000000001E241")).putInt(13).putInt(-2).array()
        // The 577 bytes parse as an 8-byte time, 40 bytes, the two types, a 7-byte amount and two
        // 4-byte counters. Then come 256 bytes of encrypted data from offset 65 and a 256-byte
        // signature from offset 321.
        raw.fill(5, 65, 321)
        raw.fill(6, 321, 577)
        val s = SignedInvoice.parse(raw)
        assertEquals(1234567L, s.dateTimeUtcMillis)
        assertEquals(listOf(0, 1), listOf(s.invoiceType, s.transactionType))
        assertEquals(BigDecimal("12.3457"), s.amount)
        assertEquals(13L, s.typeCounter)
        // The total counter is read unsigned, so the int -2 becomes 4294967294.
        assertEquals(0xFFFFFFFEL, s.totalCounter)
        assertArrayEquals(ByteArray(256) { 5 }, s.encryptedInternalData)
        assertArrayEquals(ByteArray(256) { 6 }, s.signature)
        assertTrue(runCatching { SignedInvoice.parse(ByteArray(600)) }.exceptionOrNull() is CardException)
    }

    @Test
    fun pinFormatAndPosCodesFollowTheAppletVersionAndStatusWord() {
        // Versions compare numerically part by part: 3.2.1 gives false, while 3.2.2 and 3.10.0
        // give true.
        assertFalse(SecureElement.pinIsAscii(listOf(3L, 2L, 1L)))
        assertTrue(SecureElement.pinIsAscii(listOf(3L, 2L, 2L)))
        assertTrue(SecureElement.pinIsAscii(listOf(3L, 10L, 0L)))
        // The code depends on the second argument as well as the status word: 6A80 gives 2310 with
        // 0x13 but null with 0x04. An exception with only a message gives 2220.
        assertEquals("1500", SecureElement.posCode(CardException("", 0x11, 0x6301)))
        assertEquals("2100", SecureElement.posCode(CardException("", 0x11, 0x6302)))
        assertEquals("2310", SecureElement.posCode(CardException("", 0x13, 0x6A80)))
        assertNull(SecureElement.posCode(CardException("", 0x04, 0x6A80)))
        assertEquals("2220", SecureElement.posCode(CardException("short")))
    }
}

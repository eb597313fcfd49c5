/*
 * Renders the printed journal of a sale and checks its layout line by line against exact padded
 * strings. input() bundles the request, the taxpayer, one tax line and the SDC data, and each test
 * varies only the request or the taxpayer through copy. The text uses CRLF line ends, amounts use
 * a dot for thousands and a comma for decimals, and every line must fit Journal.WIDTH.
 */
package com.quarimex.lpfr.invoice

import com.quarimex.lpfr.tax.LabelTax
import java.math.BigDecimal
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JournalTest {
    private val taxpayer = Taxpayer("123456789", "Primer doo", "Prodavnica 1", "Glavna 1", "Beograd")
    private val request = InvoiceRequest(
        invoiceType = 0, transactionType = 0, cashier = "Ana",
        payment = listOf(InvoiceRequest.Payment(BigDecimal("3189.67"), 1)),
        items = listOf(InvoiceRequest.Item("Hleb", BigDecimal(2), BigDecimal("1594.835"), BigDecimal("3189.67"), listOf("Ђ"))),
    )

    private fun input(r: InvoiceRequest) = JournalInput(
        request = r, taxpayer = taxpayer,
        taxes = listOf(LabelTax("Ђ", "VAT", 0, BigDecimal(20), BigDecimal("531.6117"))),
        totalAmount = BigDecimal("3189.67"), sdcTime = LocalDateTime.of(2025, 6, 1, 14, 44, 12),
        dateAndTimeOfIssue = null, referentDocumentDT = null, invoiceNumber = "AB12CD34-AB12CD34-5", invoiceCounter = "4/5ПП",
    )

    @Test
    fun aFiscalSaleIsLaidOutInFortyColumns() {
        // The rendered text ends with CRLF, so the split leaves an empty last element, which
        // dropLast(1) removes.
        val lines = Journal.render(input(request), JournalLanguage.EN).split("\r\n").dropLast(1)
        assertTrue(lines.all { it.length <= Journal.WIDTH })
        assertEquals(JournalLanguage.EN.fiscalTitle, lines.first())
        assertEquals(JournalLanguage.EN.fiscalEnd, lines.last())
        // The 9-character TIN is centred in 40 columns as 15 spaces, the TIN and 16 spaces, so the
        // odd spare space goes to the right.
        assertEquals("               123456789                ", lines[1])
        assertEquals("Cashier:                             Ana", lines[6])
        // The 11-character title is centred between 14 dashes on the left and 15 on the right.
        assertEquals("--------------NORMAL SALE---------------", lines[7])
        assertTrue(lines.contains("Hleb (Ђ)".padEnd(40)))
        // The item line is split 13 + 11 + 16 columns: unit price, quantity and total, each
        // right-aligned in its own field.
        assertTrue(lines.contains("     1.594,84          2        3.189,67"))
        assertTrue(lines.contains("Ђ             VAT   20,00%        531,61"))
        assertTrue(lines.contains("SDC Time:           01.06.2025. 14:44:12"))
        assertTrue(lines.contains("SDC Invoice No:      AB12CD34-AB12CD34-5"))

        val longName = taxpayer.copy(businessName = "Primer trgovina na veliko i malo doo Beograd")
        val wrapped = Journal.render(input(request).copy(taxpayer = longName), JournalLanguage.EN)
        // The long business name is wrapped over several lines, and once every CRLF is removed no
        // bare LF is left, so wrapped lines use CRLF as well.
        assertEquals(-1, wrapped.replace("\r\n", "").indexOf('\n'))
        assertTrue(wrapped.split("\r\n").all { it.length <= Journal.WIDTH })
    }

    @Test
    fun aRefundShowsNegativeTotalsAndAProformaIsMarkedNotFiscal() {
        val refund = Journal.render(input(request.copy(transactionType = 1)), JournalLanguage.SR)
        // Only the line total takes a minus sign on a refund; the unit price stays positive, and
        // the refund total line shows the amount unsigned.
        assertTrue(refund.contains("     1.594,84          2       -3.189,67"))
        assertTrue(refund.contains("Укупна рефундација:             3.189,67"))
        val proforma = Journal.render(input(request.copy(invoiceType = 1)), JournalLanguage.SR).split("\r\n")
        assertEquals(JournalLanguage.SR.notFiscalTitle, proforma.first())
        // proforma is split without dropLast, so size - 2 is the last printed line, which repeats
        // the title.
        assertEquals(JournalLanguage.SR.notFiscalTitle, proforma[proforma.size - 2])
        // 8 spaces, 23 characters and 9 spaces: centring again leaves the odd space on the right.
        assertTrue(proforma.contains("        ОВО НИЈЕ ФИСКАЛНИ РАЧУН         "))
    }

    @Test
    fun languagesArePickedByFullTagInHeaderOrder() {
        // Tags are taken in header order and the q weight is ignored, so sr-cyrl-rs wins even at
        // q=0.5.
        assertEquals(JournalLanguage.SR, JournalLanguage.pick("sr-cyrl-rs;q=0.5, en-US", JournalLanguage.EN))
        // A blank header gives the fallback, while a header with no matching tag gives null; a
        // bare "en" does not match EN.
        assertEquals(JournalLanguage.EN, JournalLanguage.pick(" ", JournalLanguage.EN))
        assertEquals(null, JournalLanguage.pick("en, de-DE", JournalLanguage.EN))
    }
}

/*
 * Checks InvoiceValidator.validate by folding its error list into a map from property path to
 * codes, so each assertion pins both which fields fail and with which code. One complete sale is
 * the baseline; the other cases copy it with a field or two changed, or build a request where
 * every field is broken at once. The allowed labels are always the two passed in codes(), so any
 * other label counts as unknown.
 */
package com.quarimex.lpfr.invoice

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

class InvoiceValidatorTest {
    private val item = InvoiceRequest.Item("Hleb", BigDecimal.ONE, BigDecimal("60.00"), BigDecimal("60.00"), listOf("Ђ"))
    private val valid = InvoiceRequest(0, 0, listOf(InvoiceRequest.Payment(BigDecimal(60), 1)), listOf(item))

    /**
     * associate keeps the last entry for a key, so if validate ever listed one property twice,
     * only its last code list would be compared.
     */
    private fun codes(r: InvoiceRequest) = InvoiceValidator.validate(r, setOf("Ђ", "Е")).associate { it.property to it.errors }

    @Test
    fun aCompleteSaleHasNoErrors() {
        assertEquals(emptyMap<String, List<String>>(), codes(valid))
    }

    @Test
    fun everyBrokenFieldGetsItsCode() {
        // The sixth Item argument, "123", is what the expected map reports as items[0].gtin; a
        // buyerCostCenterId of "cc" next to a buyerId draws no error of its own.
        val r = InvoiceRequest(
            invoiceType = 7, transactionType = null, payment = listOf(InvoiceRequest.Payment(BigDecimal.ONE, 9)),
            items = listOf(
                InvoiceRequest.Item("", BigDecimal("0.0001"), BigDecimal("-1"), BigDecimal("1.005"), listOf("Ђ", "Ђ"), "123"),
                InvoiceRequest.Item("x".repeat(2049), null, null, BigDecimal.ONE, listOf("Ђ", "Z")),
            ),
            cashier = "c".repeat(51), buyerId = "12345\u0007", buyerCostCenterId = "cc", invoiceNumber = "n".repeat(61),
            referentDocumentNumber = "bad",
        )
        // A repeated label marks the whole items[0].labels list, while an unknown label "Z" is
        // reported at its own index, items[1].labels[1], with a different code.
        assertEquals(mapOf(
            "invoiceType" to listOf("2805"),
            "transactionType" to listOf("2805"),
            "payment[0].paymentType" to listOf("2805"),
            "items[0].name" to listOf("2800"),
            "items[0].gtin" to listOf("2803"),
            "items[0].quantity" to listOf("2804"),
            "items[0].unitPrice" to listOf("2804"),
            "items[0].totalAmount" to listOf("2804"),
            "items[0].labels" to listOf("2805"),
            "items[1].name" to listOf("2803"),
            "items[1].quantity" to listOf("2800"),
            "items[1].unitPrice" to listOf("2800"),
            "items[1].labels[1]" to listOf("2310"),
            "cashier" to listOf("2803"),
            "buyerId" to listOf("2805"),
            "invoiceNumber" to listOf("2804"),
            "referentDocumentNumber" to listOf("2806"),
        ), codes(r))
    }

    @Test
    fun listsAndReferencesFollowTheirOwnRules() {
        // A null payment list and an empty one get different codes, as do an empty item list and
        // one of 501 items.
        assertEquals(mapOf("payment" to listOf("2805"), "items" to listOf("2807")), codes(valid.copy(payment = null, items = emptyList())))
        assertEquals(mapOf("payment" to listOf("2807"), "items" to listOf("2808")), codes(valid.copy(payment = emptyList(), items = List(501) { item })))
        // a refund needs the referent document; a cost center needs a buyer
        assertEquals(mapOf("buyerId" to listOf("2800"), "referentDocumentNumber" to listOf("2800")),
            codes(valid.copy(transactionType = 1, buyerCostCenterId = "A1")))
        // For transactionType 1, a referent document number alone clears every error, with no
        // buyer fields set.
        assertEquals(emptyMap<String, List<String>>(), codes(valid.copy(transactionType = 1, referentDocumentNumber = "AB12CD34-AB12CD34-7")))
        // A referent date without a number is reported on referentDocumentNumber, not on the date.
        assertEquals(mapOf("referentDocumentNumber" to listOf("2800")), codes(valid.copy(referentDocumentDT = "2025-01-01T10:00:00")))
    }
}

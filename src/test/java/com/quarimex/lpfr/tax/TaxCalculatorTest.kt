/*
 * Tests choosing the tax rate group in force at a given instant, and computing tax for items whose
 * prices already include it. The three categories use three calculation types and carry an order
 * number (2, 1, 3), and the per-category result follows that number rather than the group's list
 * order. The results are BigDecimals with four decimals, compared as plain strings.
 */
package com.quarimex.lpfr.tax

import java.math.BigDecimal
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TaxCalculatorTest {
    private fun group(id: Int, from: String, vararg categories: TaxCategory) =
        TaxRateGroup(id, Instant.parse(from), categories.toList())

    private val vat = TaxCategory("VAT", CategoryType.TAX_ON_TOTAL, 2, listOf(TaxRate("Ђ", BigDecimal(20))))
    private val excise = TaxCategory("EX", CategoryType.TAX_ON_NET, 1, listOf(TaxRate("Е", BigDecimal(10))))
    private val perUnit = TaxCategory("ECO", CategoryType.AMOUNT_ON_QUANTITY, 3, listOf(TaxRate("П", BigDecimal("0.5"))))

    @Test
    fun groupAtTakesTheLatestGroupInForceAndBreaksTiesByGroupId() {
        val old = group(1, "2024-01-01T00:00:00Z")
        val tie = group(3, "2025-01-01T00:00:00Z")
        val current = group(2, "2025-01-01T00:00:00Z")
        val future = group(9, "2030-01-01T00:00:00Z")
        val groups = listOf(old, current, tie, future)
        // Groups with ids 2 and 3 both start in 2025; the higher id wins even though id 2 comes
        // first in the list, and the 2030 group is not yet in force.
        assertEquals(tie, TaxCalculator.groupAt(groups, Instant.parse("2026-06-01T00:00:00Z")))
        // One second before 2025, only the 2024 group is in force.
        assertEquals(old, TaxCalculator.groupAt(groups, Instant.parse("2024-12-31T23:59:59Z")))
        // An instant before every group gives null rather than an exception.
        assertNull(TaxCalculator.groupAt(groups, Instant.parse("2023-01-01T00:00:00Z")))
    }

    @Test
    fun calculateTakesPerUnitThenIncludedVatThenExciseAndSumsPerCategory() {
        val g = group(7, "2024-01-01T00:00:00Z", vat, excise, perUnit)
        // Item 1 lists Ђ twice but is taxed once: 120 / 1.2 = 100 net and 20 VAT, which added to
        // item 2's 18.3333 makes Ђ 38.3333. In item 2, the 2 per unit is taken from 112 first,
        // leaving the 110 that the VAT is drawn from.
        val r = TaxCalculator.calculate(g, listOf(
            TaxItem(BigDecimal(120), BigDecimal.ONE, listOf("Ђ", "Ђ")),
            TaxItem(BigDecimal(112), BigDecimal(4), listOf("П", "Ђ", "Е")),
        ))
        assertEquals(7, r.taxGroupRevision)
        // item 2: 4 x 0.5 = 2 per unit; 110 / 1.2 = 91.6667 net; VAT 18.3333; excise 91.6667 x 10/110 = 8.3333
        assertEquals(listOf("Ђ" to "38.3333", "П" to "2.0000", "Е" to "8.3333"),
            r.labels.map { it.label to it.amount.toPlainString() })
        assertEquals(BigDecimal(20), r.labels[0].rate)
        assertEquals(listOf("EX", "VAT", "ECO"), r.categories.map { it.name })
        assertEquals(listOf("8.3333", "38.3333", "2.0000"), r.categories.map { it.amount.toPlainString() })
    }

    @Test(expected = UnknownLabelException::class)
    fun calculateRejectsALabelOutsideTheGroup() {
        // A label missing from the group throws UnknownLabelException instead of being skipped.
        TaxCalculator.calculate(group(1, "2024-01-01T00:00:00Z", vat), listOf(TaxItem(BigDecimal.TEN, BigDecimal.ONE, listOf("X"))))
    }
}

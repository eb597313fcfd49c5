package com.quarimex.lpfr.tax

import java.math.BigDecimal

/**
 * A single line for [TaxCalculator]: total amount, quantity, and the label IDs to apply.
 */
data class TaxItem(
    val totalAmount: BigDecimal,
    val quantity: BigDecimal,
    val labels: List<String>,       // tax label IDs; duplicates are ignored by the calculator
)

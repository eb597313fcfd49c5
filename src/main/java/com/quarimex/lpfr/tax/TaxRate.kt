package com.quarimex.lpfr.tax

import java.math.BigDecimal

/** One tax rate within a [TaxCategory]: a label and a rate. */
data class TaxRate(
    val label: String,
    val rate: BigDecimal,     // percent, or a per-unit amount for quantity-based categories
)

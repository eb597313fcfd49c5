package com.quarimex.lpfr.tax

import java.math.BigDecimal

/** The tax on one rate label within a tax category. */
data class LabelTax(
    val label: String,
    val categoryName: String,
    val categoryType: Int,
    val rate: BigDecimal,
    val amount: BigDecimal,
)

package com.quarimex.lpfr.tax

/**
 * A named tax category holding one or more [TaxRate]s. `categoryType` selects how the
 * calculator applies the category's rates; `orderId` sets the category's output order.
 */
data class TaxCategory(
    val name: String,
    val categoryType: Int,
    val orderId: Int,
    val taxRates: List<TaxRate>,
)

package com.quarimex.lpfr.tax

/**
 * The per-label and per-category tax figures computed for an order.
 *
 * @property taxGroupRevision the tax group revision these figures were computed against.
 * @property labels the tax per label.
 * @property categories the tax per category.
 */
data class TaxResult(
    val taxGroupRevision: Int,
    val labels: List<LabelTax>,
    val categories: List<CategoryTax>,
)

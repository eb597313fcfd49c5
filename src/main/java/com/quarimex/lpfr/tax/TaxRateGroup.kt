package com.quarimex.lpfr.tax

import java.time.Instant

/** A dated set of tax categories (with rates), valid from [validFrom]. */
data class TaxRateGroup(
    val groupId: Int,
    val validFrom: Instant,
    val taxCategories: List<TaxCategory>,
)

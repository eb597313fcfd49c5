package com.quarimex.lpfr.tax

import java.math.BigDecimal

/** The summed tax of one tax category. */
data class CategoryTax(val name: String, val orderId: Int, val amount: BigDecimal)

package com.quarimex.lpfr.tax

/** How a tax category's tax is computed. */
object CategoryType {
    /** 0 — tax on the net. */
    const val TAX_ON_NET = 0
    /** 1 — tax on the total. */
    const val TAX_ON_TOTAL = 1
    /** 2 — amount per quantity. */
    const val AMOUNT_ON_QUANTITY = 2
}

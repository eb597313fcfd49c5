package com.quarimex.lpfr.card

import java.math.BigDecimal

/**
 * Amount Status (0x14): the card's accumulated sale-and-refund amount and its limit.
 */
data class AmountStatus(
    val saleAndRefund: BigDecimal,
    val limit: BigDecimal,
)

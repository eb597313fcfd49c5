package com.quarimex.lpfr.card

/**
 * Card-layer failure — anything that prevents a card operation from returning a usable result.
 *
 * A response too short to even carry an SW throws this with neither field set. A parsed status word that
 * is not 9000 also throws, carrying [ins] and [sw].
 */
class CardException(
    message: String,
    val ins: Int? = null,
    val sw: Int? = null,
) : Exception(message)

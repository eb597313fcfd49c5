package com.quarimex.lpfr

import com.quarimex.lpfr.invoice.ModelError

/** Error carrying a list of model errors. */
public class LpfrException(public val errors: List<ModelError>) : Exception(
    errors.joinToString { "${it.property}: ${it.errors}" }
) {
    // Shortcut wrapping one error code as a single ModelError under property.
    public constructor(code: String, property: String = "")
        : this(listOf(ModelError(property, listOf(code))))
}

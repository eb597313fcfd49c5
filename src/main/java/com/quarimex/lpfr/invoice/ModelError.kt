/*
 * Pairs a property name with the list of error messages recorded for it.
 */
package com.quarimex.lpfr.invoice

data class ModelError(
    val property: String,
    val errors: List<String>,
)

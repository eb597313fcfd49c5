/*
 * Plain value holder for a taxpayer's identity and location details.
 */
package com.quarimex.lpfr.invoice

data class Taxpayer(
    val tin: String,
    val businessName: String,
    val locationName: String,
    val address: String,
    val district: String,
)

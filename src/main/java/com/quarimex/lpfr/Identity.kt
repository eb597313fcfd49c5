package com.quarimex.lpfr

/**
 * Identity of the local point of fiscal registration.
 */
public data class Identity(
    val mrc: String,
    val make: String = "Quarimex",
    val model: String = "Quarimex L-PFR",
    val softwareVersion: String,
    val hardwareVersion: String = "1.0.0.0"
)

package com.quarimex.smartcard

/**
 * Carries the fields parsed from an X.509 certificate.
 */
data class ParsedCertInfo(
    val serialNumber: String,
    val notAfter: String,
    val commonName: String,
    val taxpayerTin: String,
)

/*
 * Parses certificate bytes with the platform X.509 factory and derives the taxpayer identity from
 * them: Subject attributes come from Der.subject keyed by dotted OID, and the TIN and API URL come
 * from extensions under a prefix taken from the TaxCore extended key usage. Properties initialize
 * in declaration order, so taxpayer must stay below the init block that assigns tin.
 */
package com.quarimex.lpfr.cert

import com.quarimex.lpfr.invoice.Taxpayer
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Instant

/**
 * The taxpayer's certificate. The taxpayer's identity is read from its Subject and from the TaxCore
 * extensions (API URL, TIN); [notBefore]/[notAfter] bound its validity.
 */
class TaxpayerCertificate @Throws(CertificateException::class) constructor(val der: ByteArray) {

    val x509: X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate

    private val subject: Map<String, String> = Der.subject(x509.subjectX500Principal.encoded)

    /**
     * getValue throws NoSuchElementException when the Subject has no serial number attribute.
     */
    val uid: String = subject.getValue(SERIAL_NUMBER)
    val notBefore: Instant = x509.notBefore.toInstant()
    val notAfter: Instant = x509.notAfter.toInstant()

    /** "{environment}.5" holds the TaxCore API URL, "{environment}.6" the TIN. */
    private val environment: String
    val taxCoreApiUrl: String
    val tin: String

    init {
        val oid = x509.extendedKeyUsage.orEmpty().firstOrNull { it.startsWith(TAXCORE) }
            ?: throw IllegalArgumentException("Certificate has no TaxCore extended key usage")
        // Keeps the two parts before the last two of the suffix, so 1.3.6.1.4.1.49952.3.7.9.1
        // gives 1.3.6.1.4.1.49952.3.7.
        environment = TAXCORE + oid.removePrefix(TAXCORE).split('.').dropLast(2).takeLast(2).joinToString(".")
        tin = stringExtension("$environment.6")
        taxCoreApiUrl = stringExtension("$environment.5")
    }

    val taxpayer: Taxpayer = Taxpayer(
        tin = tin,
        businessName = subject[ORGANIZATION] ?: "",
        locationName = subject[ORGANIZATIONAL_UNIT] ?: "",
        address = subject[STREET] ?: "",
        district = subject[STATE] ?: "",
    )

    /**
     * Both bounds are inclusive.
     */
    fun isValidAt(t: Instant) = t >= notBefore && t <= notAfter

    /**
     * getExtensionValue returns the value wrapped in an OCTET STRING, and Der.read unwraps it.
     */
    private fun extension(oid: String): ByteArray =
        x509.getExtensionValue(oid)?.let { Der.read(it).value } ?: throw IllegalArgumentException("Certificate has no $oid")

    private fun stringExtension(oid: String): String {
        val v = extension(oid)
        // Falls back to reading the raw bytes as UTF-8 when they aren't exactly one DER string.
        return Der.stringOrNull(v) ?: String(v, Charsets.UTF_8)
    }

    companion object {
        const val TAXCORE = "1.3.6.1.4.1.49952."
        const val SERIAL_NUMBER = "2.5.4.5"
        const val ORGANIZATION = "2.5.4.10"
        const val ORGANIZATIONAL_UNIT = "2.5.4.11"
        const val STREET = "2.5.4.9"
        const val STATE = "2.5.4.8"                         // city

    }
}

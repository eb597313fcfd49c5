package com.quarimex.smartcard

import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Parses an X.509 DER certificate into its serial number, expiry, common name and taxpayer TIN. */
object CertificateParser {

    /**
     * @param derBytes The raw DER-encoded X.509 certificate bytes.
     * @return A ParsedCertInfo with serialNumber (hex), notAfter (ISO UTC), commonName, and taxpayerTin.
     * @throws Exception if the taxpayer TIN cannot be extracted from the certificate subject CN.
     */
    @Throws(Exception::class)
    fun parse(derBytes: ByteArray): ParsedCertInfo {
        val cf = CertificateFactory.getInstance("X.509")
        val cert = cf.generateCertificate(ByteArrayInputStream(derBytes)) as X509Certificate

        // notAfter as ISO 8601 UTC
        val notAfterDate = cert.notAfter
        // Locale.US keeps the digits ASCII. The trailing Z is only valid because the zone is set
        // to UTC.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val notAfter = sdf.format(notAfterDate)

        // serialNumber → hex string
        val serialNumber = cert.serialNumber.toString(16).uppercase()

        // commonName + taxpayerTin
        val subjectDN = cert.subjectX500Principal.name
        // Takes the first CN value up to the next comma. If there is no CN, the whole DN is
        // searched instead.
        val cnMatch = Regex("CN=([^,]+)").find(subjectDN)
        val fullCn = cnMatch?.groupValues?.get(1)?.trim() ?: subjectDN

        // Takes the first run of 9 to 13 digits. From a longer run, only its first 13 digits are
        // kept.
        val tinMatch = Regex("\\d{9,13}").find(fullCn)
        if (tinMatch != null) {
            return ParsedCertInfo(
                serialNumber = serialNumber,
                notAfter = notAfter,
                commonName = fullCn,
                taxpayerTin = tinMatch.value,
            )
        }

        throw Exception("Could not extract TIN from certificate CN: $fullCn")
    }
}

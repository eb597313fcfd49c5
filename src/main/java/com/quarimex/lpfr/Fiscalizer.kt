/*
 * Runs a fiscal device's core flow: it checks PINs, reports device status and fiscalizes invoices
 * against a secure element card. card() loads a card session (certificate, version, tax core key)
 * the first time it is needed, and pinOk records whether the PIN was verified. A card error with
 * no status word clears both, so the card is selected again and the PIN must be re-entered.
 * fiscalize checks language, card, PIN, config, validation and certificate, then has the card sign
 * the invoice. It then builds the number, counter, URL and journal, saves an audit package and
 * persists the response so a repeated requestId can be replayed.
 */
package com.quarimex.lpfr

import com.quarimex.lpfr.audit.AuditPackage
import com.quarimex.lpfr.audit.AuditStore
import com.quarimex.lpfr.card.CardException
import com.quarimex.lpfr.card.SecureElement
import com.quarimex.lpfr.card.SignInvoiceRequest
import com.quarimex.lpfr.card.SignedInvoice
import com.quarimex.lpfr.cert.TaxpayerCertificate
import com.quarimex.lpfr.invoice.InvoiceCounter
import com.quarimex.lpfr.invoice.InvoiceJson
import com.quarimex.lpfr.invoice.InvoiceRequest
import com.quarimex.lpfr.invoice.InvoiceValidator
import com.quarimex.lpfr.invoice.Journal
import com.quarimex.lpfr.invoice.JournalInput
import com.quarimex.lpfr.invoice.JournalLanguage
import com.quarimex.lpfr.invoice.QrCode
import com.quarimex.lpfr.invoice.VerificationUrl
import com.quarimex.lpfr.tax.TaxCalculator
import com.quarimex.lpfr.tax.TaxItem
import com.quarimex.lpfr.tax.TaxResult
import com.quarimex.lpfr.time.SdcClock
import java.io.File
import java.math.BigDecimal
import java.security.PublicKey
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDC core: validates invoices, asks the card to sign them, assigns the invoice number and counter,
 * renders verification URLs + QR + journal, and packages request+result as an audit package.
 */
class Fiscalizer internal constructor(
    private val se: SecureElement,
    private val config: DeviceConfig,
    private val audit: AuditStore,
    private val lastInvoiceFile: File,
    private val identity: Identity,
    private val clock: SdcClock,
) {
    /**
     * Holds the values read from the card once per session, so later calls do not query the card
     * for them again.
     */
    private class Card(val cert: TaxpayerCertificate, val version: List<Long>, val taxCoreKey: PublicKey)

    /**
     * Null means the card is not loaded yet or was lost; card() fills it on the next call.
     */
    private var card: Card? = null   // session state — reset when the secure element is lost
    /**
     * Set only by a successful verifyPin. It is cleared by lost(), by a failed verifyPin and by a
     * signing status word of 0x6301.
     */
    private var pinOk = false

    /**
     * Returns the cached session, or selects the card and reads its certificate, version and tax
     * core key. A CardException returns null without caching, so the next call tries again, and
     * callers turn null into "1300".
     */
    @Synchronized private fun card(): Card? {
        card?.let { return it }
        return try {
            se.select()
            val c = Card(TaxpayerCertificate(se.exportCertificate()), se.getVersion(),
                taxCoreKey = AuditPackage.taxCorePublicKey(se.exportTaxCorePublicKey()))
            card = c
            c
        } catch (e: CardException) {
            null
        }
    }

    /**
     * Clearing both fields forces a fresh card selection and a new PIN entry before the next
     * signing.
     */
    @Synchronized private fun lost() {
        card = null; pinOk = false
    }

    /** Body is the bare PIN string, optionally quoted. */
    @Synchronized
    fun verifyPin(body: String): String {
        // Trims whitespace and then drops one surrounding pair of quotes, so a body of "1234" in
        // quotes becomes 1234.
        val pin = body.trim().removeSurrounding("\"")
        // Exactly four digits are required, and the card is not touched otherwise. For example,
        // "123" or "12a4" returns "2806".
        if (!pin.matches(Regex("^[0-9]{4}$"))) return "2806"
        val c = card() ?: return "1300"
        return try {
            // The card version decides whether the PIN is sent in ASCII format.
            se.verifyPin(pin, asciiFormat = SecureElement.pinIsAscii(c.version))
            pinOk = true
            "0100"
        } catch (e: CardException) {
            // An error with no status word is treated as a lost card. An error with a status word
            // keeps the session but still clears the PIN. Codes that posCode does not map become
            // "1999".
            if (e.sw == null) lost()
            pinOk = false
            SecureElement.posCode(e) ?: "1999"
        }
    }

    /** Builds the SDC status response. */
    @Synchronized
    fun status(): JSONObject {
        val c = card()
        // The first general status code is "1300" with no card, "0100" once the PIN is verified,
        // and "1500" while a PIN is still needed.
        val gsc = mutableListOf(if (c == null) "1300" else if (pinOk) "0100" else "1500")
        var auditRequired = false
        if (c != null) {
            // If reading the amounts fails, the result is null and no audit is flagged.
            val amounts = runCatching { se.amountStatus() }.getOrNull()
            // Multiplying both sides avoids division. With a limit of 1000, sales and refunds of
            // 750 give 3000 >= 3000 and flag the audit, while 749 gives 2996 and does not. A limit
            // of zero or less never flags.
            auditRequired = amounts != null && amounts.limit.signum() > 0 &&
                amounts.saleAndRefund.multiply(BigDecimal(4)) >=
                amounts.limit.multiply(BigDecimal(3)) // 75% of the fiscal amount limit
            if (auditRequired) gsc += "1400"
        }
        val now = clock.now()
        val timeValid = now != null
        val mssc = if (timeValid) emptyList<String>() else listOf("8001")
        // These are the same preconditions fiscalize rejects with "2400": no tax rate groups, no
        // verification URL or no SDC time.
        if (config.taxRateGroups.isEmpty() || config.verificationUrl == null || !timeValid) {
            gsc += "2400"
        }

        // System time is used here only to fill the report when the SDC clock has no time; mssc
        // still carries "8001" in that case.
        val t = now ?: Instant.now()
        // When no group applies at this instant, currentTaxRates is JSON null.
        val activeGroup = TaxCalculator.groupAt(config.taxRateGroups, t)

        return JSONObject()
            .put("isPinRequired", !pinOk)
            .put("auditRequired", auditRequired)
            .put("sdcDateTime", sdcTime(t))
            .put("lastInvoiceNumber", lastResponse()?.optJSONObject("response")?.optString("invoiceNumber") ?: JSONObject.NULL)
            .put("protocolVersion", "1.0.0.0")
            .put("secureElementVersion", c?.version?.joinToString(".") ?: JSONObject.NULL)
            .put("hardwareVersion", identity.hardwareVersion)
            .put("softwareVersion", identity.softwareVersion)
            .put("deviceSerialNumber", identity.mrc)
            .put("make", identity.make)
            .put("model", identity.model)
            .put("mssc", JSONArray(mssc))
            .put("gsc", JSONArray(gsc))
            .put("supportedLanguages", JSONArray(JournalLanguage.ALL.map { it.tag }))
            .put("uid", c?.cert?.uid ?: JSONObject.NULL)
            .put("taxCoreApi", c?.cert?.taxCoreApiUrl ?: JSONObject.NULL)
            .put("currentTaxRates", activeGroup?.let(InvoiceJson::taxRateGroupJson) ?: JSONObject.NULL)
            .put("allTaxRates", JSONArray(config.taxRateGroups.map(InvoiceJson::taxRateGroupJson)))
    }

    /** The last signed response, if it was produced for [requestId]. */
    @Synchronized
    fun lastSigned(requestId: String): JSONObject? {
        // The stored response is returned only when the requestId stored with it matches exactly.
        val last = lastResponse() ?: return null
        return if (last.optString("requestId") == requestId) last.getJSONObject("response") else null
    }

    /**
     * Each failure throws LpfrException with a code, and the order of checks below decides which
     * code the client sees when several problems apply at once.
     */
    @Synchronized
    fun fiscalize(body: JSONObject, acceptLanguage: String?, requestId: String?): JSONObject {
        // A repeated request with the same requestId gets the last response back.
        if (!requestId.isNullOrEmpty()) lastSigned(requestId)?.let { return it }

        // pick receives the first supported language as its default. A null result means the
        // header names no supported language and gives "2805".
        val language = JournalLanguage.pick(acceptLanguage, JournalLanguage.ALL.first())
            ?: throw LpfrException("2805", "Accept-Language")

        val c = card() ?: throw LpfrException("1300")
        if (!pinOk) throw LpfrException("1500")
        val verificationUrl = config.verificationUrl ?: throw LpfrException("2400")
        if (config.taxRateGroups.isEmpty()) throw LpfrException("2400")

        val req = InvoiceJson.parseRequest(body)

        // Capture the SDC time once, truncated to whole seconds; the same instant is signed
        // and rendered as sdcDateTime.
        val t = (clock.now() ?: throw LpfrException("2400")).truncatedTo(ChronoUnit.SECONDS)
        // When the invoice has a referent document time, tax rates are taken from the group in
        // force at that time rather than at t.
        val referentIssueTime = InvoiceJson.localTime(req.referentDocumentDT)
        val group = TaxCalculator.groupAt(config.taxRateGroups, referentIssueTime?.atZone(InvoiceJson.ZONE)?.toInstant() ?: t)
            ?: throw LpfrException("2400")
        // Every label of every category in the chosen group is accepted by validation.
        val allowedLabels = group.taxCategories.flatMap { it.taxRates.map { r -> r.label } }.toSet()

        // Client-facing validation; nothing reaches the card or touches the counter on any error.
        val codes = InvoiceValidator.validate(req, allowedLabels)
        if (codes.isNotEmpty()) throw LpfrException(codes)

        val cert = c.cert
        // The certificate is checked at the SDC time that will be signed, not at the request's
        // issue time.
        if (!cert.isValidAt(t)) throw LpfrException("2809")

        // The total and the tax items are produced only after validation.
        val result = TaxCalculator.calculate(group, req.items!!.map { TaxItem(it.totalAmount!!, it.quantity!!, it.labels!!) })
        // The total is the sum of the item totals; for example, items of 100.00 and 20.50 give
        // 120.50.
        val totalAmount = req.items.fold(BigDecimal.ZERO) { a, i -> a.add(i.totalAmount!!) }

        // The card signs the rounded time, the certificate TIN, the buyer id ("" when absent), the
        // total and each category's orderId with its tax amount.
        val signed: SignedInvoice = try {
            se.signInvoice(
                SignInvoiceRequest(
                    dateTimeUtcMillis = t.toEpochMilli(),
                    taxpayerId = c.cert.tin,
                    buyerId = req.buyerId ?: "",
                    invoiceType = req.invoiceType!!,
                    transactionType = req.transactionType!!,
                    amount = totalAmount,
                    taxCategories = result.categories.map { it.orderId to it.amount },
                )
            )
        } catch (e: CardException) {
            // As in verifyPin, an error with no status word drops the whole card session.
            if (e.sw == null) lost()
            if (e.sw == 0x6301) pinOk = false // the card requires the PIN again
            throw LpfrException(SecureElement.posCode(e) ?: "1999")
        }
        // This is reached only after the card accepted the request, and it receives the same
        // instant that was signed.
        clock.signed(t)

        // The certificate uid is passed for both parties, and the number is derived from the
        // card's total counter.
        val invoiceId = InvoiceCounter.number(cert.uid, cert.uid, signed.totalCounter)
        val invoiceCounter = InvoiceCounter.text(req.invoiceType, req.transactionType, signed.typeCounter, signed.totalCounter)

        // The URL carries the date and time as returned by the card in the signed result, not t.
        val url = VerificationUrl.build(
            verificationUrl,
            VerificationUrl.Fields(
                requestedBy = cert.uid,
                signedBy = cert.uid,
                totalCounter = signed.totalCounter,
                transactionTypeCounter = signed.typeCounter,
                totalAmount = totalAmount,
                dateTimeUtcMillis = signed.dateTimeUtcMillis,
                invoiceType = req.invoiceType,
                transactionType = req.transactionType,
                buyerId = req.buyerId,
                encryptedInternalData = signed.encryptedInternalData,
                signature = signed.signature,
            ),
        )
        // Journal text is rendered in the language chosen from Accept-Language.
        val journal = Journal.render(
            JournalInput(
                request = req,
                taxpayer = c.cert.taxpayer,
                taxes = result.labels,
                totalAmount = totalAmount,
                sdcTime = t.atZone(InvoiceJson.ZONE).toLocalDateTime(),
                dateAndTimeOfIssue = InvoiceJson.localTime(req.dateAndTimeOfIssue),
                referentDocumentDT = referentIssueTime,
                invoiceNumber = invoiceId,
                invoiceCounter = invoiceCounter,
            ),
            language,
        )

        val encoder = Base64.getEncoder()
        // The echoed request uses the canonical type values from the parsed request, not the raw
        // input.
        val requestBody = normalized(body, req)
        // The audit copy records sdcDateTime as t.toString() (UTC), while the client response
        // below uses the zoned format.
        val full = JSONObject()
            .put("request", requestBody)
            .put("result", fiscalizeResult(cert, req, invoiceCounter, invoiceId, result, url, journal, encoder, signed, totalAmount, c, t.toString()))
        // Persisted once per successful signing.
        audit.save(invoiceId, AuditPackage.create(full, c.taxCoreKey))

        val options = body.optJSONObject("options")
        // A separate result is built so that the journal and QR changes below do not affect the
        // object already stored in the audit package.
        val fullResult = fiscalizeResult(cert, req, invoiceCounter, invoiceId, result, url, journal, encoder, signed, totalAmount, c, sdcTime(t))
        val contract = fullResult
        // Each option takes effect only when its value is exactly "1". The QR code is a Base64 GIF
        // of the verification URL.
        if (options?.optString("omitTextualRepresentation") == "1") contract.put("journal", JSONObject.NULL)
        contract.put("verificationQRCode", if (options?.optString("omitQRCodeGen") == "1") JSONObject.NULL else encoder.encodeToString(QrCode.gif(url)))

        // Persisted before returning, so a repeated request with the same requestId gets this response.
        val envelope = JSONObject().put("requestId", requestId ?: "").put("response", contract).toString()
        // When there is no requestId, the envelope is stored with "", so a later replay of that
        // response cannot match a non-empty id.
        AuditStore.writeAtomically(lastInvoiceFile, envelope)

        return contract
    }

    /** The last signed invoice response, read back from the persisted file. */
    private fun lastResponse(): JSONObject? {
        // A missing or unparsable file is treated as having no last response.
        if (!lastInvoiceFile.exists()) return null
        return runCatching { JSONObject(lastInvoiceFile.readText()) }.getOrNull()
    }

    /**
     * Truncates to whole seconds and formats with the offset of InvoiceJson.ZONE.
     */
    private fun sdcTime(t: Instant): String =
        OffsetDateTime.ofInstant(t.truncatedTo(ChronoUnit.SECONDS), InvoiceJson.ZONE)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /** What the response contains: the request echoed back with the canonical invoiceType/transactionType/paymentType. */
    private fun normalized(body: JSONObject, r: InvoiceRequest): JSONObject {
        // The string round trip gives a deep copy, so the caller's body is not changed.
        val copy = JSONObject(body.toString())
        copy.put("invoiceType", r.invoiceType).put("transactionType", r.transactionType)
        // Payments are matched by index. Array entries that are not objects, or that have no
        // parsed counterpart, are left unchanged.
        copy.optJSONArray("payment")?.let { arr ->
            r.payment?.forEachIndexed { i, p -> arr.optJSONObject(i)?.put("paymentType", p.paymentType) }
        }
        return copy
    }

    /**
     * Both the audit result and the client response are built here; only sdcDateTime differs
     * between the two calls.
     */
    private fun fiscalizeResult(
        cert: TaxpayerCertificate, req: InvoiceRequest, invoiceCounter: String, invoiceNumber: String,
        result: TaxResult, url: String, journal: String, encoder: Base64.Encoder,
        signed: SignedInvoice, totalAmount: BigDecimal, c: Card, sdcDateTime: String,
    ): JSONObject = JSONObject()
        .put("requestedBy", cert.uid)
        .put("sdcDateTime", sdcDateTime)
        .put("invoiceCounter", invoiceCounter)
        .put("invoiceCounterExtension", InvoiceCounter.extension(req.invoiceType!!, req.transactionType!!))
        .put("invoiceNumber", invoiceNumber)
        .put("taxItems", JSONArray(result.labels.map {
            // There is one entry per tax label from the calculation, with its amount and rate.
            JSONObject()
                .put("categoryType", it.categoryType)
                .put("label", it.label)
                .put("amount", it.amount)
                .put("rate", it.rate)
                .put("categoryName", it.categoryName)
        }))
        .put("verificationUrl", url)
        .put("journal", journal)
        .put("messages", "Success")
        .put("signedBy", cert.uid)
        .put("encryptedInternalData", encoder.encodeToString(signed.encryptedInternalData))
        .put("signature", encoder.encodeToString(signed.signature))
        .put("totalCounter", signed.totalCounter)
        .put("transactionTypeCounter", signed.typeCounter)
        .put("totalAmount", totalAmount)
        .put("taxGroupRevision", result.taxGroupRevision)
        .put("businessName", c.cert.taxpayer.businessName)
        .put("tin", c.cert.tin)
        .put("locationName", c.cert.taxpayer.locationName)
        .put("address", c.cert.taxpayer.address)
        .put("district", c.cert.taxpayer.district)
        .put("mrc", identity.mrc)

    companion object {
        // This is the same code status() puts in mssc when the SDC clock reports no time.
        const val MSSC_CLOCK_UNKNOWN = "8001"
    }
}

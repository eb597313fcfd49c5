/*
 * Converts between JSON and the invoice and tax models: invoice requests are parsed leniently, so
 * absent, JSON-null or malformed fields become null for later validation, while tax rate groups
 * are parsed strictly and throw on missing required keys. Tax rate groups can be written back in
 * the same shape that parseTaxRateGroup reads. Date-time strings are normalised to wall time in
 * ZONE, and validation failures are turned into error bodies. The private helpers all treat an
 * absent key and an explicit JSON null the same way.
 */
package com.quarimex.lpfr.invoice

import com.quarimex.lpfr.tax.TaxCategory
import com.quarimex.lpfr.tax.TaxRate
import com.quarimex.lpfr.tax.TaxRateGroup
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object InvoiceJson {

    // enum names in ordinal order
    private val INVOICE_TYPES = listOf("Normal", "Proforma", "Copy", "Training", "Advance")
    private val TRANSACTION_TYPES = listOf("Sale", "Refund")
    private val PAYMENT_TYPES =
        listOf("Other", "Cash", "Card", "Check", "WireTransfer", "Voucher", "MobileMoney")

    // time zone for local date-times
    val ZONE: ZoneId = ZoneId.of("Europe/Belgrade")

    /** Enum property → ordinal. Accepts ints, numeric strings and enum names. null = missing. */
    private fun enumOf(o: JSONObject, key: String, names: List<String>): Int? {
        if (!o.has(key) || o.isNull(key)) return null
        val v = o.get(key)
        // Only integral numbers are accepted, so 1 or 1.0 gives 1 and 1.5 gives null; no range
        // check is made against names.
        if (v is Number) return if (v.toInt().toDouble() == v.toDouble()) v.toInt() else null
        if (v is String) {
            // Names match case-insensitively, so "refund" gives 1; otherwise a numeric string such
            // as "9" is returned as 9 unchecked, and any other text gives null.
            names.indexOfFirst { it.equals(v, ignoreCase = true) }.takeIf { it >= 0 }?.let { return it }
            return v.toIntOrNull()
        }
        return null
    }

    /**
     * Non-string values are rendered with toString, so a JSON number 5 becomes "5" instead of
     * being rejected.
     */
    private fun str(o: JSONObject, key: String): String? =
        if (o.has(key) && !o.isNull(key)) o.get(key).toString() else null

    private fun dec(o: JSONObject, key: String): BigDecimal? {
        if (!o.has(key) || o.isNull(key)) return null
        // Unparseable text such as "abc" yields null instead of throwing, leaving the rejection to
        // the caller's validation.
        return runCatching { BigDecimal(o.get(key).toString()) }.getOrNull()
    }

    private fun <T> list(o: JSONObject, key: String, f: (Any) -> T): List<T>? {
        // A missing key or a non-array value gives null, which the caller can tell apart from an
        // empty list.
        val a = o.optJSONArray(key) ?: return null
        return (0 until a.length()).map { f(a.get(it)) }
    }

    fun parseRequest(o: JSONObject) = InvoiceRequest(
        invoiceType = enumOf(o, "invoiceType", INVOICE_TYPES),
        transactionType = enumOf(o, "transactionType", TRANSACTION_TYPES),
        payment = list(o, "payment") { p ->
            val po = p as JSONObject
            // An array element that is not an object fails the cast above and throws, unlike the
            // null-tolerant field parsing.
            InvoiceRequest.Payment(dec(po, "amount"), enumOf(po, "paymentType", PAYMENT_TYPES))
        },
        items = list(o, "items") { i ->
            val io = i as JSONObject
            InvoiceRequest.Item(
                str(io, "name"),
                dec(io, "quantity"),
                dec(io, "unitPrice"),
                dec(io, "totalAmount"),
                list(io, "labels") { it.toString() },
                str(io, "gtin"),
            )
        },
        dateAndTimeOfIssue = str(o, "dateAndTimeOfIssue"),
        cashier = str(o, "cashier"),
        buyerId = str(o, "buyerId"),
        buyerCostCenterId = str(o, "buyerCostCenterId"),
        invoiceNumber = str(o, "invoiceNumber"),
        referentDocumentNumber = str(o, "referentDocumentNumber"),
        referentDocumentDT = str(o, "referentDocumentDT"),
    )

    /**
     * getInt and getString throw JSONException on a missing or mistyped key, while missing
     * taxCategories or taxRates arrays default to empty.
     */
    fun parseTaxRateGroup(o: JSONObject): TaxRateGroup = TaxRateGroup(
        groupId = o.getInt("groupId"),
        validFrom = o.getString("validFrom").let { text ->
            // accept both ISO-8601 instants and offset-less local date-times ("2023-01-01T00:00:00")
            runCatching { Instant.parse(text) }
                .getOrElse { LocalDateTime.parse(text).atZone(ZONE).toInstant() }
        },
        taxCategories = list(o, "taxCategories") { c ->
            val co = c as JSONObject
            TaxCategory(
                name = co.getString("name"),
                categoryType = co.getInt("categoryType"),
                orderId = co.getInt("orderId"),
                taxRates = list(co, "taxRates") { r ->
                    val ro = r as JSONObject
                    // The rate is parsed from its text form, so 20 and "20" both give BigDecimal
                    // 20; an unparseable rate throws NumberFormatException.
                    TaxRate(ro.getString("label"), BigDecimal(ro.get("rate").toString()))
                } ?: emptyList(),
            )
        } ?: emptyList(),
    )

    /**
     * validFrom is written as Instant.toString in UTC with a Z suffix, which Instant.parse accepts
     * when the group is read back.
     */
    fun taxRateGroupJson(g: TaxRateGroup): JSONObject = JSONObject()
        .put("validFrom", g.validFrom.toString())
        .put("groupId", g.groupId)
        .put("taxCategories", JSONArray(g.taxCategories.map { c ->
            JSONObject()
                .put("name", c.name)
                .put("categoryType", c.categoryType)
                .put("orderId", c.orderId)
                .put("taxRates", JSONArray(c.taxRates.map { r ->
                    JSONObject().put("label", r.label).put("rate", r.rate)
                }))
        }))

    /** Local wall time in ZONE: offset strings are converted, offset-less strings used as-is. */
    fun localTime(s: String?): LocalDateTime? {
        // Null, empty and whitespace-only input all give null.
        if (s.isNullOrBlank()) return null
        return runCatching {
            // An offset string names an instant, which is shifted into ZONE; if that parse fails,
            // the offset-less form is tried, and text matching neither gives null.
            OffsetDateTime.parse(s).atZoneSameInstant(ZONE).toLocalDateTime()
        }.getOrNull() ?: runCatching { LocalDateTime.parse(s) }.getOrNull()
    }

    /** Error body with a message and per-property model state. */
    fun errorJson(errors: List<ModelError>, message: String = "Bad Request"): JSONObject =
        JSONObject()
            .put("message", message)
            .put("modelState", JSONArray(errors.map {
                // Each ModelError becomes one entry holding its property and the list of its
                // messages.
                JSONObject().put("property", it.property).put("errors", JSONArray(it.errors))
            }))
}

package com.quarimex.lpfr.invoice

import java.math.BigDecimal

/**
 * Checks an [InvoiceRequest] locally and collects the error codes per property.
 */
object InvoiceValidator {

    /** Maximum number of items per invoice. */
    const val MAX_ITEMS = 500

    /** Smallest accepted item quantity. */
    private val MIN_QUANTITY = BigDecimal("0.001")

    /** Referent document number, shaped `XXXXXXXX-XXXXXXXX-N`. */
    private val REFERENT_NUMBER = Regex("^[A-Z0-9]{8}-[A-Z0-9]{8}-\\d+$")

    fun validate(r: InvoiceRequest, knownLabels: Set<String>): List<ModelError> {
        // Insertion order is kept, so fields appear in the result in the order they were checked,
        // and one field can collect several codes.
        val errors = linkedMapOf<String, MutableList<String>>()
        fun err(field: String, code: String) {
            errors.getOrPut(field) { mutableListOf() }.add(code)
        }

        // invoiceType must be 0..4 and transactionType 0..1; a missing value also gets 2805
        if (r.invoiceType == null || r.invoiceType !in 0..4) err("invoiceType", "2805")
        if (r.transactionType == null || r.transactionType !in 0..1) err("transactionType", "2805")

        val pays = r.payment
        when {
            // A null payment list gets 2805, while an empty one gets 2807.
            pays == null -> err("payment", "2805")
            pays.isEmpty() -> err("payment", "2807")
            else -> pays.forEachIndexed { i, p ->
                if (p.paymentType == null || p.paymentType !in 0..6)
                    err("payment[$i].paymentType", "2805")
            }
        }

        val items = r.items
        when {
            items.isNullOrEmpty() -> err("items", "2807")
            // Over 500 items gives 2808, and then no item is checked on its own.
            items.size > MAX_ITEMS -> err("items", "2808")
            else -> items.forEachIndexed { i, it -> validateItem("items[$i]", it, knownLabels, ::err) }
        }

        // Lengths are counted in code points; an exceeded limit gives 2803
        if (r.cashier.isLonger(50)) err("cashier", "2803")
        when {
            // Only the first matching branch fires, so an over-long buyerId gets 2803 and its
            // characters are not checked.
            r.buyerId.isLonger(20) -> err("buyerId", "2803")
            // only printable ASCII, space..'~'
            r.buyerId?.any { it.code !in 0x20 until 0x7F } == true -> err("buyerId", "2805")
        }
        if (r.buyerCostCenterId.isLonger(50)) err("buyerCostCenterId", "2803")
        // This check is separate from the one above, so buyerId can get 2800 as well as 2803 or
        // 2805.
        if (!r.buyerCostCenterId.isNullOrEmpty() && r.buyerId.isNullOrEmpty())
            err("buyerId", "2800")  // a cost center requires a buyer
        if (r.invoiceNumber.isLonger(60)) err("invoiceNumber", "2804")

        // The referent document number is required for refunds (transactionType 1)
        // and for invoice type 2: missing 2800, too long 2803, bad format 2806.
        val refNo = r.referentDocumentNumber
        val requiresRef = r.transactionType == 1 || r.invoiceType == 2
        when {
            // A present number is format-checked only within 50 code points, so it gets one code
            // at most.
            !refNo.isNullOrEmpty() -> when {
                refNo.isLonger(50) -> err("referentDocumentNumber", "2803")
                !REFERENT_NUMBER.matches(refNo) -> err("referentDocumentNumber", "2806")
            }
            // Reached only when the number is missing or empty.
            requiresRef -> err("referentDocumentNumber", "2800")
            // a referent date without a referent number is rejected as well
            !r.referentDocumentDT.isNullOrEmpty() -> err("referentDocumentNumber", "2800")
        }

        // Yields one ModelError per field, holding its codes in the order they were found.
        return errors.map { (k, v) -> ModelError(k, v) }
    }

    private inline fun validateItem(
        at: String, it: InvoiceRequest.Item, knownLabels: Set<String>,
        err: (String, String) -> Unit,
    ) {
        when {
            it.name.isNullOrEmpty() -> err("$at.name", "2800")
            it.name.codePointCount(0, it.name.length) > 2048 -> err("$at.name", "2803")
        }
        // GTIN length must be 8..14
        if (it.gtin != null && it.gtin.length !in 8 until 15) err("$at.gtin", "2803")
        when {
            it.quantity == null -> err("$at.quantity", "2800")
            // Zero and negative quantities also fall below 0.001 and get 2804.
            it.quantity < MIN_QUANTITY -> err("$at.quantity", "2804")
        }
        validateAmount("$at.unitPrice", it.unitPrice, err)
        validateAmount("$at.totalAmount", it.totalAmount, err)
        // an empty label list counts as missing; duplicates give 2805
        when {
            it.labels.isNullOrEmpty() -> err("$at.labels", "2800")
            // Label names are looked up only when there are no duplicates.
            it.labels.toSet().size != it.labels.size -> err("$at.labels", "2805")
            else -> it.labels.forEachIndexed { li, label ->
                // unknown labels give 2310
                if (label !in knownLabels) err("$at.labels[$li]", "2310")
            }
        }
    }

    /**
     * 2800 if the amount is missing; 2804 if it is negative, has more than 2 decimals
     * (trailing zeros ignored) or more than 24 integer digits.
     */
    private inline fun validateAmount(field: String, v: BigDecimal?, err: (String, String) -> Unit) {
        when {
            v == null -> err(field, "2800")
            v.signum() < 0 -> err(field, "2804")  // negativni nisu dopusteni
            // trailing zeros do not count (1.50 has scale 1 after stripping -> OK)
            v.stripTrailingZeros().scale() > 2 -> err(field, "2804")
            // This counts the integer digits: 123.45 has precision 5 and scale 2, giving 3 digits.
            v.precision() - v.scale() > 24 -> err(field, "2804")
        }
    }

    /** True if the string has more than [n] code points; null never exceeds the limit. */
    private fun String?.isLonger(n: Int): Boolean =
        this != null && codePointCount(0, length) > n
}

/*
 * Models an invoice request as a data class whose fields all accept null, with nested line items
 * and payments, and companion constants naming the integer codes for invoice and transaction type.
 */
package com.quarimex.lpfr.invoice

import java.math.BigDecimal

/**
 * The first four parameters have no defaults, so callers must pass them, even if as null; the rest
 * default to null.
 */
data class InvoiceRequest(
    val invoiceType: Int?,
    val transactionType: Int?,
    val payment: List<Payment>?,
    val items: List<Item>?,
    val dateAndTimeOfIssue: String? = null,
    val cashier: String? = null,
    val buyerId: String? = null,
    val buyerCostCenterId: String? = null,
    val invoiceNumber: String? = null,
    val referentDocumentNumber: String? = null,
    val referentDocumentDT: String? = null
) {
    companion object {
        // Invoice types
        const val NORMAL = 0
        const val PROFORMA = 1
        const val COPY = 2
        const val TRAINING = 3
        const val ADVANCE = 4

        // Transaction types
        const val SALE = 0
        const val REFUND = 1
    }

    /**
     * totalAmount is stored on its own; nothing here derives it from quantity and unitPrice.
     */
    data class Item(
        val name: String?,
        val quantity: BigDecimal?,
        val unitPrice: BigDecimal?,
        val totalAmount: BigDecimal?,
        val labels: List<String>?,
        val gtin: String? = null
    )

    data class Payment(
        val amount: BigDecimal?,
        val paymentType: Int?
    )
}

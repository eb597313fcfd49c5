/*
 * Groups the request, taxpayer, label taxes and total with the SDC time, two nullable timestamps,
 * and the invoice number and counter kept as strings.
 */
package com.quarimex.lpfr.invoice

import com.quarimex.lpfr.tax.LabelTax
import java.math.BigDecimal
import java.time.LocalDateTime

data class JournalInput(
    val request: InvoiceRequest,
    val taxpayer: Taxpayer,
    val taxes: List<LabelTax>,
    val totalAmount: BigDecimal,
    val sdcTime: LocalDateTime,
    val dateAndTimeOfIssue: LocalDateTime?,
    val referentDocumentDT: LocalDateTime?,
    val invoiceNumber: String,
    val invoiceCounter: String,
)

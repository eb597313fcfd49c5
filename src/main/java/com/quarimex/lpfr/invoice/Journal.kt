package com.quarimex.lpfr.invoice

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.format.DateTimeFormatter

/**
 * Renders the textual receipt (journal) of an invoice.
 *
 * [render] returns the receipt as text with CRLF line endings, laid out
 * for a monospace column of [WIDTH] characters.
 */
object Journal {

    /** Receipt column width (a monospace receipt line). */
    const val WIDTH = 40
    private val LINE = "=".repeat(WIDTH)
    private val DASHES = "-".repeat(WIDTH)

    /** Date-time format, e.g. "01.06.2020. 14:44:12". */
    private val TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss")

    /** Invoice types 0 and 4 are fiscal. */
    fun isFiscal(invoiceType: Int): Boolean = invoiceType == 0 || invoiceType == 4

    /**
     * Builds the receipt: taxpayer header centered, field values aligned to
     * the right edge, then items, payments, taxes and the footer.
     */
    fun render(j: JournalInput, lang: JournalLanguage): String {
        val request = j.request
        // The !! calls here and below need the fields that InvoiceValidator requires; a missing
        // one throws NullPointerException.
        val type = request.invoiceType!!
        val refund = request.transactionType == 1
        val fiscal = isFiscal(type)

        return buildString {
            add(if (fiscal) lang.fiscalTitle else lang.notFiscalTitle)

            // Taxpayer fields: word-wrapped, each line centered.
            listOf(
                j.taxpayer.tin, j.taxpayer.businessName,
                j.taxpayer.locationName, j.taxpayer.address, j.taxpayer.district,
            ).forEach { f ->
                add(wordWrap(f).joinToString("\r\n") { center(it, ' ') })
            }

            // POS data; optional fields are skipped when missing or empty.
            field(lang.cashier, request.cashier.orEmpty())
            // Optional fields that are null or empty add no line at all.
            request.buyerId?.takeIf { it.isNotEmpty() }?.let { field(lang.buyer, it) }
            request.buyerCostCenterId?.takeIf { it.isNotEmpty() }?.let { field(lang.costCenter, it) }
            request.invoiceNumber?.takeIf { it.isNotEmpty() }?.let { field(lang.posNumber, it) }
            j.dateAndTimeOfIssue?.let { field(lang.posTime, TIME.format(it)) }
            request.referentDocumentNumber?.takeIf { it.isNotEmpty() }?.let { field(lang.refNo, it) }
            j.referentDocumentDT?.let { field(lang.refTime, TIME.format(it)) }

            // Invoice type + transaction type, centered between dashes.
            val invoiceLabel = lang.invoiceTypes[type]
            val transLabel = lang.transactionTypes[request.transactionType!!]
            add(center("$invoiceLabel $transLabel", '-'))

            // Items table: name with labels on its own line(s), then
            // unit price, quantity and total.
            add(lang.items)
            add(LINE)
            add(lang.itemsHeader)
            request.items!!.forEach { it ->
                hardWrap(it.name + " (" + it.labels!!.joinToString(", ") + ")").forEach { add(it) }
                // A refund shows each item total as negative, but the unit price stays positive.
                val value = if (refund) it.totalAmount!!.negate() else it.totalAmount!!
                // Column widths 13 + 11 + 16 add up to exactly WIDTH (40).
                add(
                    money(it.unitPrice!!).padStart(13) +
                        quantity(it.quantity!!).padStart(11) +
                        money(value).padStart(16)
                )
            }
            add(DASHES)

            field(if (refund) lang.totalRefund else lang.totalPurchase, money(j.totalAmount))
            request.payment!!.forEach { field(lang.payments[it.paymentType!!], money(it.amount ?: BigDecimal.ZERO)) }
            add(LINE)
            if (!fiscal) {
                add(center(lang.notFiscal, ' '))
                add(LINE)
            }

            // Tax table.
            add(lang.taxHeader)
            j.taxes.forEach { tr ->
                val rate = if (tr.categoryType == 2) {
                    // Category type 2 shows a plain amount with no percent sign.
                    money(tr.rate)                         // per item
                } else {
                    money(tr.rate) + "%"                   // stopa%
                }
                // Label and category name fill 17 columns, then rate 9 and amount 14, for 40 in
                // all.
                add(
                    tr.label +
                        tr.categoryName.padStart(17 - tr.label.length) +
                        rate.padStart(9) +
                        money(tr.amount).padStart(14)
                )
            }
            add(DASHES)
            // Summed from the listed tax amounts, and 0,00 when there are none.
            field(lang.totalTax, money(j.taxes.fold(BigDecimal.ZERO) { a, t -> a + t.amount }))
            add(LINE)

            // Footer: SDC time, SDC invoice number, counter, closing line.
            field(lang.sdcTime, TIME.format(j.sdcTime))
            field(lang.sdcInvoiceNo, j.invoiceNumber)
            field(lang.invoiceCounter, j.invoiceCounter)
            add(LINE)
            // A non-fiscal receipt ends with the same title it starts with.
            add(if (fiscal) lang.fiscalEnd else lang.notFiscalTitle)
        }
    }

    private fun StringBuilder.add(line: String) = append(line).append("\r\n")

    /**
     * Centers [s] within the receipt width, padding both sides with [fill].
     * Longer text is left as it is.
     */
    private fun center(s: String, fill: Char): String {
        // For a 2-character text, pad is 38, giving 19 fill characters on each side; an odd pad
        // puts the extra one on the right.
        val pad = (WIDTH - s.length).coerceAtLeast(0)
        val left = pad / 2
        return fill.toString().repeat(left) + s + fill.toString().repeat(pad - left)
    }

    /**
     * A `label + value` line with the value aligned to the right edge. If both
     * do not fit on one line, `label value` is hard-wrapped over several lines.
     */
    private fun StringBuilder.field(label: String, value: String) {
        // The check is strict, so a label and value totalling exactly 40 take the wrapped branch.
        // That gives 41 characters, split over two lines.
        val line = if (label.length + value.length < WIDTH) {
            label + value.padStart(WIDTH - label.length)
        } else {
            label + " " + value
        }
        hardWrap(line).forEach { add(it) }
    }

    /** Hard wrap into lines of exactly [WIDTH] characters. */
    private fun hardWrap(s: String): List<String> = s.chunked(WIDTH).map { it.padEnd(WIDTH) }

    /**
     * Word wrap for header fields; words longer than [WIDTH] are split.
     */
    private fun wordWrap(s: String): List<String> {
        val lines = mutableListOf<String>()
        var cur = ""
        // Filtering empty pieces collapses repeated spaces.
        for (w in s.split(' ').filter { it.isNotEmpty() }) {
            cur = when {
                cur.isEmpty() -> w
                cur.length + 1 + w.length <= WIDTH -> "$cur $w"
                else -> {
                    lines += cur
                    w
                }
            }
        }
        // An empty or blank field still yields one empty line.
        if (cur.isNotEmpty() || lines.isEmpty()) lines += cur
        // Only a single word longer than WIDTH can exceed it here, and it is split into
        // 40-character pieces.
        return lines.flatMap { if (it.length <= WIDTH) listOf(it) else it.chunked(WIDTH) }
    }

    /**
     * Amount with `.` as thousands separator and `,` as decimal separator,
     * two decimals, rounded HALF_UP, e.g. "3.189,67" and "-124,85".
     */
    fun money(x: BigDecimal): String =
        DecimalFormat("#,##0.00", symbols()).apply { roundingMode = RoundingMode.HALF_UP }.format(x)

    /**
     * Quantity with three decimals (rounded HALF_UP); a whole quantity is
     * shown as an integer ("2").
     */
    fun quantity(x: BigDecimal): String = if (x.stripTrailingZeros().scale() <= 0) {
        // With no fractional part, setScale(0) needs no rounding, so "2.000" becomes "2".
        x.setScale(0).toPlainString()
    } else {
        // For example, 1.2345 becomes "1,235".
        DecimalFormat("0.000", symbols()).apply { roundingMode = RoundingMode.HALF_UP }.format(x)
    }

    /**
     * The separators are set explicitly so that they do not depend on the default locale.
     */
    private fun symbols() = DecimalFormatSymbols().apply {
        decimalSeparator = ','
        groupingSeparator = '.'
        minusSign = '-'
    }
}

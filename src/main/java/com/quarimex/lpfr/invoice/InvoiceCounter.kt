package com.quarimex.lpfr.invoice

/**
 * The invoice counter string and invoice number.
 * Example: "13/248ПП" — type counter 13, total counter 248, invoice type Normal(0), trx Sale(0).
 */
object InvoiceCounter {

    private const val EXTENSION = "ПРКОА"       // invoiceType  (0 Normal, 1 Proforma, 2 Copy, 3 Training, 4 Advance)
    private const val EXTENSION_TRX = "ПР"      // transactionType (0 Sale, 1 Refund)

    /**
     * Both strings are indexed by ordinal, so extension(4, 1) is "АР", and an out-of-range value
     * throws. The leading "" makes + build a String from the two chars.
     */
    fun extension(invoiceType: Int, transactionType: Int): String =
        "" + EXTENSION[invoiceType] + EXTENSION_TRX[transactionType]

    fun text(invoiceType: Int, transactionType: Int, typeCounter: Long, totalCounter: Long): String =
        "$typeCounter/$totalCounter" + extension(invoiceType, transactionType)

    // "{requestedBy}-{signedBy}-{totalCounter}"
    fun number(requestedBy: String, signedBy: String, totalCounter: Long): String =
        "$requestedBy-$signedBy-$totalCounter"
}

/*
 * Holds the fixed printed labels for invoice text in one language, identified by a language tag,
 * with English and Serbian Cyrillic instances and a picker that matches Accept-Language entries
 * against those tags. Callers get an instance from pick and read its strings. The list-valued
 * fields are positional, so their indices line up across both instances.
 */
package com.quarimex.lpfr.invoice

/**
 * Text fields are plain labels, while invoiceTypes, transactionTypes and payments are lists read
 * by position, holding 5, 2 and 7 entries in both instances.
 */
class JournalLanguage(
    val tag: String,
    val fiscalTitle: String,
    val notFiscalTitle: String,
    val fiscalEnd: String,
    val notFiscal: String,
    val cashier: String,
    val buyer: String,
    val costCenter: String,
    val posNumber: String,
    val posTime: String,
    val refNo: String,
    val refTime: String,
    val invoiceTypes: List<String>,
    val transactionTypes: List<String>,
    val items: String,
    val itemsHeader: String,
    val totalPurchase: String,
    val totalRefund: String,
    val payments: List<String>,
    val taxHeader: String,
    val totalTax: String,
    val sdcTime: String,
    val sdcInvoiceNo: String,
    val invoiceCounter: String,
) {

    companion object {

        /**
         * Every banner and column-header line here and in EN is 40 characters wide, with the
         * header column names spaced apart inside that width.
         */
        val SR = JournalLanguage(
            tag = "sr-Cyrl-RS",
            fiscalTitle = "============ ФИСКАЛНИ РАЧУН ============",
            notFiscalTitle = "======== ОВО НИЈЕ ФИСКАЛНИ РАЧУН =======",
            fiscalEnd = "======== КРАЈ ФИСКАЛНОГ РАЧУНА =========",
            notFiscal = "ОВО НИЈЕ ФИСКАЛНИ РАЧУН",
            cashier = "Касир:",
            buyer = "ИД купца:",
            costCenter = "Опционо поље купца:",
            posNumber = "ЕСИР број:",
            posTime = "ЕСИР време:",
            refNo = "Реф. број:",
            refTime = "Реф. време:",
            invoiceTypes = listOf("ПРОМЕТ", "ПРЕДРАЧУН", "КОПИЈА", "ОБУКА", "АВАНС"),
            transactionTypes = listOf("ПРОДАЈА", "РЕФУНДАЦИЈА"),
            items = "Артикли",
            itemsHeader = "Назив   Цена         Кол.         Укупно",
            totalPurchase = "Укупан износ:",
            totalRefund = "Укупна рефундација:",
            payments = listOf(
                "Друго безготовинско плаћање:",
                "Готовина:",
                "Платна картица:",
                "Чек:",
                "Пренос на рачун:",
                "Ваучер:",
                "Инстант плаћање:",
            ),
            taxHeader = "Ознака       Име      Стопа        Порез",
            totalTax = "Укупан износ пореза:",
            sdcTime = "ПФР време:",
            sdcInvoiceNo = "ПФР број рачуна:",
            invoiceCounter = "Бројач рачуна:",
        )

        /**
         * List entries sit in the same order as in SR; for example, index 1 of payments is Cash
         * here and Готовина there.
         */
        val EN = JournalLanguage(
            tag = "en-US",
            fiscalTitle = "============ FISCAL INVOICE ============",
            notFiscalTitle = "===== THIS IS NOT A FISCAL RECEIPT =====",
            fiscalEnd = "======== END OF FISCAL INVOICE =========",
            notFiscal = "THIS IS NOT A FISCAL INVOICE",
            cashier = "Cashier:",
            buyer = "Buyer:",
            costCenter = "Buyers Cost Center:",
            posNumber = "POS Number:",
            posTime = "POS Time:",
            refNo = "Ref No:",
            refTime = "Ref DT:",
            invoiceTypes = listOf("NORMAL", "PROFORMA", "COPY", "TRAINING", "ADVANCE"),
            transactionTypes = listOf("SALE", "REFUND"),
            items = "Items",
            itemsHeader = "Name    Price        Qty.          Total",
            totalPurchase = "Total Purchase:",
            totalRefund = "Total Refund:",
            payments = listOf(
                "Other:",
                "Cash:",
                "Card:",
                "Check:",
                "Wire transfer:",
                "Voucher:",
                "Mobile money:",
            ),
            taxHeader = "Label        Name     Rate           Tax",
            totalTax = "Total Tax:",
            sdcTime = "SDC Time:",
            sdcInvoiceNo = "SDC Invoice No:",
            invoiceCounter = "Invoice Counter:",
        )

        /**
         * This list is the only one pick searches, and because the tags are distinct its order
         * does not change which language is found.
         */
        val ALL = listOf(EN, SR)

        // First supported tag listed in an Accept-Language value, quality weights stripped;
        // null when none of the listed tags is supported.
        fun pick(acceptLanguage: String?, default: JournalLanguage): JournalLanguage? {
            // A null or blank header yields the default, but any other header that matches nothing
            // yields null rather than the default, so callers must handle null.
            if (acceptLanguage.isNullOrBlank()) return default
            // Splitting on both separators turns quality parameters into separate pieces:
            // "sr-Cyrl-RS;q=0.9, en-US;q=0.8" gives sr-Cyrl-RS, q=0.9, en-US and q=0.8.
            // substringBefore then reduces each q= piece to an empty string, which matches no tag.
            val candidates = acceptLanguage
                .split(';', ',')
                .map { it.trim().substringBefore("q=").trim() }
            // Header order decides the result, not q weights, so "en-US;q=0.1, sr-Cyrl-RS" returns
            // EN. Comparison is whole-tag and case-insensitive, so "en", "sr" or "*" alone matches
            // nothing.
            return candidates.firstNotNullOfOrNull { tag ->
                ALL.firstOrNull { it.tag.equals(tag, ignoreCase = true) }
            }
        }

    }

}

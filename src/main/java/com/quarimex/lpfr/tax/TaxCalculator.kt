package com.quarimex.lpfr.tax

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.time.Instant

/**
 * Recomputes the tax breakdown for a set of [TaxItem]s under a given [TaxRateGroup].
 *
 * All arithmetic is in [MathContext.DECIMAL128]; each per-item per-label amount rounds
 * HALF_UP to 4 decimal places before being summed per label. All entry points are pure.
 */
object TaxCalculator {

    private val HUNDRED = BigDecimal(100)

    fun round4(x: BigDecimal): BigDecimal =
        x.setScale(4, RoundingMode.HALF_UP)

    /** The tax-rate group whose `valid_from` is the latest one not after [time], tie-broken by `group_id`. */
    fun groupAt(groups: List<TaxRateGroup>, time: Instant): TaxRateGroup? =
        groups.filter { !it.validFrom.isAfter(time) }.maxWithOrNull(
            compareBy<TaxRateGroup> { it.validFrom }.thenBy { it.groupId },
        )

    /**
     * Compute the expected `taxes` block for [items] under [group].
     *
     * @throws UnknownLabelException if any label on any [TaxItem] has no matching [TaxRate].
     */
    fun calculate(group: TaxRateGroup, items: List<TaxItem>): TaxResult {
        // Index every rate by label.
        val labelToRate: Map<String, Pair<TaxCategory, TaxRate>> = group.taxCategories
            .flatMap { cat -> cat.taxRates.map { rate -> rate.label to (cat to rate) } }
            .toMap()

        // Per-label tax sums accumulated across items; labels not present in the group fail.
        val perLabelHits = linkedMapOf<String, BigDecimal>()
        for (item in items) {
            // distinct() makes a label repeated on one item count once. Any unknown label throws
            // and aborts the whole calculation, so no partial result is returned.
            val appliedRates = item.labels.distinct().map { label ->
                labelToRate[label] ?: throw UnknownLabelException(label)
            }
            val perItem = itemTaxes(item, appliedRates)
            for ((label, amount) in perItem) {
                // The linked map keeps labels in first-seen order, which becomes the order of the
                // labels list.
                perLabelHits.merge(label, amount, BigDecimal::add)
            }
        }

        // Convert each per-label sum to a LabelTax.
        val labels: List<LabelTax> = perLabelHits.map { (label, amount) ->
            val (cat, rate) = labelToRate.getValue(label)
            LabelTax(
                label = label,
                categoryName = cat.name,
                categoryType = cat.categoryType,
                rate = rate.rate,
                amount = amount,
            )
        }

        // Per-category aggregation, sorted by category order.
        val byCategory = labels.groupBy { labelToRate.getValue(it.label).first }
        val categories: List<CategoryTax> = byCategory.map { (cat, lbls) ->
            CategoryTax(
                name = cat.name,
                orderId = cat.orderId,
                amount = lbls.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.amount) },
            )
        }.sortedBy { it.orderId }

        return TaxResult(taxGroupRevision = group.groupId, labels = labels, categories = categories)
    }

    /** Per-item label breakdown for [item] given its already-resolved [applied] rates in label order. */
    private fun itemTaxes(
        item: TaxItem,
        applied: List<Pair<TaxCategory, TaxRate>>,
    ): List<Pair<String, BigDecimal>> {
        // Rates whose category type is not 0, 1 or 2 produce no amount at all.
        val earmarked = applied.filter { it.first.categoryType == 2 }
        val exclExcise = applied.filter { it.first.categoryType == 0 }
        val inclVat = applied.filter { it.first.categoryType == 1 }

        // 1. Earmarked: linear in quantity.
        val earmarkedTaxes = earmarked.map { (_, rate) ->
            rate.label to round4(rate.rate.multiply(item.quantity))
        }
        // Sums the already rounded earmarked amounts, so the base below uses the rounded values.
        val earmarkedSum = earmarkedTaxes.fold(BigDecimal.ZERO) { acc, (_, x) -> acc.add(x) }

        // 2. Amount left once the earmarked taxes are taken out.
        val priceBeforeTaxes = item.totalAmount.subtract(earmarkedSum)

        // 3. Sum of the rates on the VAT and excise categories.
        val sumRateVat = inclVat.fold(BigDecimal.ZERO) { acc, (_, r) -> acc.add(r.rate) }
        val sumRateExcise = exclExcise.fold(BigDecimal.ZERO) { acc, (_, r) -> acc.add(r.rate) }

        // 4. Net price: strip the inclusive VAT from the remaining amount.
        val basePrice = BigDecimal.ONE
            .add(sumRateVat.divide(HUNDRED, MathContext.DECIMAL128))
        // Example: total 120 with one VAT rate of 20 gives a base of 1.2, a net of 100 and a VAT
        // of 20.0000.
        val priceWithoutInclVat = priceBeforeTaxes.divide(basePrice, MathContext.DECIMAL128)

        // 5. Inclusive VAT per rate.
        val inclVatTaxes = inclVat.map { (_, rate) ->
            rate.label to round4(priceWithoutInclVat.multiply(rate.rate.divide(HUNDRED, MathContext.DECIMAL128)))
        }

        // 6. Exclusive excise per rate.
        val exclExciseTaxes = exclExcise.map { (_, rate) ->
            val share = rate.rate.divide(HUNDRED.add(sumRateExcise), MathContext.DECIMAL128)
            // The share uses 100 plus all excise rates as its denominator. Example: a net of 110
            // with one excise rate of 10 gives 110 × 10/110 = 10.0000.
            rate.label to round4(priceWithoutInclVat.multiply(share))
        }

        // Within each item the order is earmarked, then VAT, then excise. This order feeds the
        // label order.
        return earmarkedTaxes + inclVatTaxes + exclExciseTaxes
    }
}

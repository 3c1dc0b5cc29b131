/*
 * Orders pairs only by the infusion timestamp in the second component, using compareValues and
 * ignoring the first component, so pairs with equal timestamps compare as 0.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import vet.inpulse.core.models.model.DrugInfusionElement

class TimestampPairComparator<T> : Comparator<Pair<T, DrugInfusionElement>> {
    override fun compare(
        a: Pair<T, DrugInfusionElement>,
        b: Pair<T, DrugInfusionElement>,
    ): Int = compareValues(a.second.timestamp, b.second.timestamp)
}

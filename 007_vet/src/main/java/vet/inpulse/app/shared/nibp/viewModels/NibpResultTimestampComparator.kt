/*
 * Sorts NibpResultElement values with the newest timestamp first.
 */
package vet.inpulse.app.shared.nibp.viewModels

import vet.inpulse.core.models.model.NibpResultElement

internal class NibpResultTimestampComparator : Comparator<NibpResultElement> {

    override fun compare(a: NibpResultElement, b: NibpResultElement): Int {
        // The arguments are swapped to reverse the natural ascending order.
        return compareValues(b.timestamp, a.timestamp)
    }

}

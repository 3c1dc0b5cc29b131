/*
 * Sorts EcgSamplingRate values by nominal rate, highest first, by swapping the compareTo operands.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate

class NominalDescendingComparator<T> : Comparator<EcgSamplingRate> {
    override fun compare(a: EcgSamplingRate, b: EcgSamplingRate): Int {
        return (b.nominal).compareTo(a.nominal)
    }
}

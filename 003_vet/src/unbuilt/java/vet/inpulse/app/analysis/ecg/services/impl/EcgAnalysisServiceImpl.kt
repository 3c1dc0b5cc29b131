/*
 * Reorders lead and waveform pairs using one of two lead orderings chosen by a flag; the receiver
 * list is left unchanged and a new sorted list is returned.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.utils.getCabreraOrder
import vet.inpulse.app.shared.utils.getStandardOrder
import vet.inpulse.core.models.model.EcgLead

fun List<Pair<EcgLead, WaveformData.Static>>.sortedBy(
    useCabrera: Boolean
): List<Pair<EcgLead, WaveformData.Static>> {
    // Both branches compare only the lead, so waveform data never affects the order; because
    // sortedWith is stable, pairs whose leads share an order value keep their input order.
    return if (useCabrera) {
        sortedWith(
            object : Comparator<Pair<EcgLead, WaveformData.Static>> {
                override fun compare(
                    a: Pair<EcgLead, WaveformData.Static>,
                    b: Pair<EcgLead, WaveformData.Static>
                ): Int = compareValues(a.first.getCabreraOrder(), b.first.getCabreraOrder())
            })
    } else {
        sortedWith(
            object : Comparator<Pair<EcgLead, WaveformData.Static>> {
                override fun compare(
                    a: Pair<EcgLead, WaveformData.Static>,
                    b: Pair<EcgLead, WaveformData.Static>
                ): Int = compareValues(a.first.getStandardOrder(), b.first.getStandardOrder())
            })
    }
}

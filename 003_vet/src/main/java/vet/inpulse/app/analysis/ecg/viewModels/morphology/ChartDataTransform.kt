/*
 * Wraps one lead's waveform in a single-item chart list, labelled with its display name (Cabrera
 * naming when asked). A lead missing from the map yields an empty list.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.core.models.model.EcgLead

internal class ChartDataTransform {
    suspend operator fun invoke(
        data: Map<EcgLead, WaveformData.Static>,
        lead: EcgLead,
        useCabrera: Boolean
    ): List<OfflineEcgChartData> =
        data[lead]?.let { leadData ->
            listOf(
                OfflineEcgChartData(lead.displayName(useCabrera), leadData)
            )
        } ?: emptyList()
}

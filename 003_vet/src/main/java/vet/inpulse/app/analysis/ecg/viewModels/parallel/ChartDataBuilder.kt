/*
 * Turns per-lead waveforms into chart entries, ordered by the Cabrera flag and each labelled with
 * its display name under that same flag.
 */
package vet.inpulse.app.analysis.ecg.viewModels.parallel

import vet.inpulse.app.analysis.ecg.services.impl.sortedBy
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.core.models.model.EcgLead

internal suspend fun buildChartData(
    data: Map<EcgLead, WaveformData.Static>,
    leads: Set<EcgLead>,
    useCabrera: Boolean
): List<OfflineEcgChartData> {
    // Leads that are in the set but missing from the map produce no entry.
    return data.filterKeys { lead -> lead in leads }
        .toList()
        .sortedBy(useCabrera)
        .map { (lead, data) ->
            OfflineEcgChartData(lead.displayName(useCabrera), data)
        }
}

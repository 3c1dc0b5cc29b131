/*
 * Overwrites the manager's markers state with a new object built from six given indexes.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes

internal class UpdateMarkersAction(
    private val manager: EcgMorphologyAnalysisLeadManagerImpl
) {
    suspend operator fun invoke(
        pIni: Int,
        pEnd: Int,
        qrsIni: Int,
        qrsEnd: Int,
        tIni: Int,
        tEnd: Int,
    ) {
        // update sets the value atomically; the previous markers are ignored, so all six indexes
        // are replaced at once.
        manager.markers.update {
            EcgMorphologyMarkersIndexes(
                pIni = pIni,
                pEnd = pEnd,
                qrsIni = qrsIni,
                qrsEnd = qrsEnd,
                tIni = tIni,
                tEnd = tEnd
            )
        }
    }
}

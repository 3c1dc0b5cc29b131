/*
 * Declares a per-lead morphology editing contract: callers change one marker by index or one
 * parameter by value through the update methods, and observe the current marker indexes and
 * parameters as state flows.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters

interface EcgMorphologyAnalysisLeadManager {

    fun updateMarker(marker: EcgMorphologyComplexMarkerType, index: Int)
    fun updateParameter(parameter: EcgMorphologyComplexParameterType, value: Float)

    val markers: StateFlow<EcgMorphologyMarkersIndexes>
    val parameters: StateFlow<EcgMorphologyParameters>

}

/*
 * Describes one ECG morphology analysis as an interface. It holds fixed inputs: per-lead sample
 * arrays keyed by EcgLead, the sampling frequency, a waveform index and a relative index range.
 * Next to them are observable values for per-lead markers and parameters, the complex axis, the
 * selected lead and the axis method. Functions take a new lead, method, marker index or parameter
 * value.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlin.ranges.IntRange

import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexAxis
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters
import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.core.models.model.EcgLead

interface EcgMorphologyAnalysisManager {

    val analysisNumber: Int

    val waveformIndex: Int
    val relativeIndexes: IntRange
    val leadsData: Map<EcgLead, FloatArray>
    val isAveraged: Boolean
    val samplingFrequency: Float

    /**
     * Each of these is a StateFlow, so collectors always read a current value; markers and
     * parameters are held per lead.
     */
    val markers: StateFlow<Map<EcgLead, EcgMorphologyMarkersIndexes>>
    val parameters: StateFlow<Map<EcgLead, EcgMorphologyParameters>>
    val complexAxis: StateFlow<EcgMorphologyComplexAxis>
    val selectedLead: StateFlow<EcgLead>
    val method: StateFlow<EcgComplexAxisMethod>

    fun selectLead(lead: EcgLead)
    fun updateAnalysisMethod(method: EcgComplexAxisMethod)
    /**
     * updateMarker and updateParameter name their target lead explicitly, separate from
     * selectedLead.
     */
    fun updateMarker(marker: EcgMorphologyComplexMarkerType, index: Int, leadToUpdate: EcgLead)
    fun updateParameter(parameter: EcgMorphologyComplexParameterType, value: Float, leadToUpdate: EcgLead)
    fun dispose()
}

/*
 * Defines what an ECG analysis chart exposes. Its data, leads, display settings, visible window
 * and heart rate are read-only state flows, and a few setters change them. It also inherits the
 * chart scroll-navigation contract.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlin.ranges.IntRange
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Sealed, so direct subtypes can only come from this package and module; the two nested variants
 * differ only in selecting several leads or one.
 */
sealed interface EcgAnalysisChartViewModel : EcgAnalysisModuleNavigatorFromChart {

    val chartData : StateFlow<List<OfflineEcgChartData>>

    val recordLeads : StateFlow<Set<EcgLead>>

    val speed : StateFlow<EcgSpeed>

    val gain : StateFlow<EcgGain>

    val chartSamplingFrequency : StateFlow<Float>

    /**
     * Nullable, so a consumer must handle the case where no range has been set; ranges arrive
     * through updateVisibleChartIndexes as downsampled absolute indexes.
     */
    val chartVisibleIndexes : StateFlow<IntRange?>

    val currentChartHeartRate : StateFlow<Int?>

    val waveformScrollState : WaveformScrollState

    fun updateSpeed(speed: EcgSpeed)

    fun updateGain(gain: EcgGain)

    fun updateVisibleChartIndexes(downSampledAbsoluteIndexes: IntRange)


    interface MultiLead : EcgAnalysisChartViewModel {

        // Unlike recordLeads, this may be null.
        val selectedLeads : StateFlow<Set<EcgLead>?>

        fun setSelectedLeads(leads: Set<EcgLead>)

    }

    interface SingleLead : EcgAnalysisChartViewModel {

        val selectedLead : StateFlow<EcgLead?>

        fun setSelectedLead(lead: EcgLead)

    }

}

/*
 * Declares the contract of the HRV module, which extends the single-lead chart and HRV screenshot
 * contracts and reports notifications through NotificationProducer. RR intervals, HRV points, the
 * histogram, heart-rate limits and the HRV parameters are all exposed as StateFlows. The commands
 * below edit R indexes, the analysed region, the heart-rate limits and the histogram settings, and
 * export the data to a file.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import kotlin.ranges.IntRange

import kotlinx.coroutines.flow.StateFlow

import okio.Path

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisChartViewModel
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisScreenShot
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.analysis.ecg.views.utils.HrvTab
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.HistogramData
import vet.inpulse.core.models.model.HrvParameters
import vet.inpulse.core.models.model.HrvPoint

interface EcgAnalysisHrvViewModel : EcgAnalysisChartViewModel.SingleLead, EcgAnalysisScreenShot.Hrv,
	NotificationProducer<EcgAnalysisViewModelNotifications> {

	val calculusLead: StateFlow<EcgLead>
	val waveformsInfos: StateFlow<AnalysisWaveformsInfos>
	val analysisInterval: StateFlow<EcgHrvAnalysisInterval?>
	val hrvData: StateFlow<List<List<HrvPoint>>>
	val rrList: StateFlow<List<List<Float>>>
	val histogram: StateFlow<HistogramData>
	/**
	 * The three heart rates are nullable while their setters take a plain Int, so none of these
	 * setters can pass null in.
	 */
	val minHeartRate: StateFlow<Int?>
	val meanHeartRate: StateFlow<Int?>
	val maxHeartRate: StateFlow<Int?>
	val parameters: StateFlow<HrvParameters?>
	val histogramControlledByGroupsAmount: StateFlow<Boolean>
	val histogramGroupsAmount: StateFlow<Int>
	val histogramStep: StateFlow<Int>
	val selectedTab: StateFlow<HrvTab>
	val editMode: StateFlow<Boolean>

	val exportHrvDataState: StateFlow<ExportHrvDataState>

	fun onEditModeChanged(newMode: Boolean)

	/**
	 * Region selection takes absolute indexes and may be null, while updateRIndex takes an index
	 * into the downsampled signal, so callers must not pass an index from one space where the
	 * other is expected.
	 */
	fun selectAnalysisRegionIndexes(absoluteIndexes: IntRange?)

	fun updateMinHeartRate(newHeartRate: Int)
	fun updateMeanHeartRate(newHeartRate: Int)
	fun updateMaxHeartRate(newHeartRate: Int)
	fun resetHeartRates()

	fun updateRIndex(downSampledAbsoluteIndex: Int)
	fun detectRIndexes()

	fun updateHistogramControlledByGroupsAmount(controlledByGroupsAmount: Boolean)
	fun updateHistogramGroupsAmount(groupsAmount: Int)
	fun updateHistogramStep(step: Int)

	fun selectTab(tab: HrvTab)

	fun exportHrvDataToFile(file: Path, splitWaveformsInMultiplesFiles: Boolean)
}

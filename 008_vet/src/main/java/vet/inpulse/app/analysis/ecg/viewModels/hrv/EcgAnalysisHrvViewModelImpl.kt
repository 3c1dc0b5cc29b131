/*
 * Holds the state of the HRV analysis screen for an ECG recording. It combines the service's flows
 * with its own mutable UI state into eager StateFlows in the given scope. The HRV selection is a
 * range of original absolute sample indexes, and null means the whole recording; it filters the
 * HRV points and crops the chart. The chart works in down-sampled indexes, so positions are
 * converted on the way in and out. User actions either update local flows or are forwarded to the
 * service, while the report and CSV export read the current values.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.viewModels.DefaultEcgAnalysisModuleNavigatorFromChart
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisModuleNavigatorFromChart
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.analysis.ecg.views.utils.HrvTab
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexToOriginalAbsoluteIndex
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.shared.utils.toBpm
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.HistogramData
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.models.utils.getHistogramStepFromBpmList
import vet.inpulse.core.models.utils.toRRList
import vet.inpulse.krafiks.WaveformScrollStateImpl
import vet.inpulse.math.length
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import okio.FileSystem
import okio.Path
import kotlinx.coroutines.launch
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.model.HrvParameters
import vet.inpulse.core.models.utils.toHistogramInBpmByAmount
import vet.inpulse.core.models.utils.toHistogramInBpmByStep

/**
 * Notifications and chart navigation are delegated to the constructor arguments; the strings
 * repository, preferences and resource opener are resolved lazily through Koin.
 */
internal class EcgAnalysisHrvViewModelImpl(
	private val service: EcgAnalysisService,
	private val scope: CoroutineScope,
	notificationProducer: NotificationProducer<EcgAnalysisViewModelNotifications> =
		DefaultNotificationProducer(),
	moduleNavigator: EcgAnalysisModuleNavigatorFromChart =
		DefaultEcgAnalysisModuleNavigatorFromChart()
) : EcgAnalysisHrvViewModel,
	NotificationProducer<EcgAnalysisViewModelNotifications> by notificationProducer,
	EcgAnalysisModuleNavigatorFromChart by moduleNavigator,
	KoinComponent {

	private val stringsRepository by inject<StringsRepository>()

	private val preferences by inject<AppPreferences>()

	/**
	 * Declared before every flow that combines it, because Kotlin runs property initializers top
	 * to bottom and a later declaration would still be null here.
	 */
	override val waveformsInfos = service.waveformsInfos

	/**
	 * Lead shown in the chart; it starts at D2 and is also the lead that detectRIndexes sends to
	 * the service.
	 */
	override val selectedLead = MutableStateFlow(EcgLead.D2)
	
	override val chartData = combine(
		service.chartData,
		selectedLead,
		preferences.useCabreraSystem,
		waveformsInfos,
		service.hrvSelectionAbsoluteIndexes
	) { data, lead, useCabrera, waveformsInfos, selectionAbsoluteIndexes ->
		val leadData = data[lead] ?: return@combine emptyList()
		// A null selection stands for the whole recording, from 0 up to but not including
		// totalSamples; the same fallback recurs throughout this class.
		val absoluteIndexes = selectionAbsoluteIndexes ?: (0..<waveformsInfos.totalSamples)
		listOf(
			OfflineEcgChartData(
				lead.displayName(useCabrera),
				leadData.crop(absoluteIndexes, waveformsInfos)
			)
		)
	}.stateIn(scope, SharingStarted.Eagerly, emptyList())

	override val recordLeads: StateFlow<Set<EcgLead>> = service.recordLeads

	override val speed = MutableStateFlow(EcgSpeed.default)

	override val gain = MutableStateFlow(EcgGain.default)

	/**
	 * 500f is only the value shown until the first waveformsInfos emission is mapped.
	 */
	override val chartSamplingFrequency = waveformsInfos.map {
		it.chartSamplingFrequency
	}.stateIn(scope, SharingStarted.Eagerly, 500f)

	/**
	 * Absolute down-sampled indexes of the visible chart window; it stays 0..0 until
	 * updateVisibleChartIndexes is first called.
	 */
	override val chartVisibleIndexes = MutableStateFlow(0..0)

	override val currentChartHeartRate: StateFlow<Int?> = combine(
		service.hrvData,
		chartVisibleIndexes,
		waveformsInfos
	) { data, indexes, waveformsInfos ->
		if (waveformsInfos.totalSamples == 1) {
			// empty
			return@combine null
		}
		// The first beat whose R peak falls in the visible down-sampled window gives the rate;
		// returns null when no beat is visible. Like hrvData, each block's relative indexes are
		// offset by that block's absolute start index.
		data.withIndex().firstNotNullOfOrNull { (blockIndex, points) ->
			points.find {
				// R indexes are stored relative to their waveform block and in original samples,
				// so each one is made absolute and then down-sampled before it is compared with
				// the visible window.
				val absoluteRIndex = convertRelativeIndexToAbsoluteIndex(
					waveformsInfos.absoluteStartIndexes[blockIndex], it.rIndex
				)
				val downSampledRIndex =
					convertOriginalAbsoluteIndexToDownSampledIndex(absoluteRIndex, waveformsInfos)
				downSampledRIndex in indexes
			}
		}?.run {
			// The last RR interval in milliseconds is turned into bpm and truncated by toInt.
			lastRRinMs.toBpm().toInt()
		}
	}.stateIn(scope, SharingStarted.Eagerly, null)

	override val waveformScrollState = WaveformScrollStateImpl()

	override val calculusLead = service.hrvSelectedLead

	override val analysisInterval = combine(
		service.hrvSelectionAbsoluteIndexes,
		waveformsInfos
	) { selectionAbsoluteIndexes, wInfos ->
		if (wInfos.waveformsSizes.isEmpty()) return@combine EcgHrvAnalysisInterval.empty()
		val samplingFrequency = wInfos.chartSamplingFrequency
		val absoluteIndexes = selectionAbsoluteIndexes
			?: (0..<wInfos.totalSamples)
		val downSampledIndexes =
			convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(absoluteIndexes, wInfos)
		// The stored range stays null when nothing is selected, even though the start and end
		// times are then computed over the whole recording.
		EcgHrvAnalysisInterval(
			selectionAbsoluteIndexes,
			stringsRepository.getTime(
				downSampledIndexes.first.sampleIndexToDuration(samplingFrequency)
			),
			stringsRepository.getTime(
				downSampledIndexes.last.sampleIndexToDuration(samplingFrequency)
			)
		)
	}.stateIn(scope, SharingStarted.Eagerly, EcgHrvAnalysisInterval.empty())

	/**
	 * The outer list index is a waveform block index used to look up absoluteStartIndexes, so both
	 * lists must share order and hrv may not have more blocks than there are start indexes.
	 */
	override val hrvData = combine(
		service.hrvData, service.hrvSelectionAbsoluteIndexes, waveformsInfos
	) { hrv, selection, waveformsInfos ->
		hrv.mapIndexed { additionalLeadIndex, hrvPoints ->
			hrvPoints.filter {
				val parsedIndex = convertRelativeIndexToAbsoluteIndex(
					waveformsInfos.absoluteStartIndexes[additionalLeadIndex], it.rIndex
				)
				parsedIndex in (selection ?: (0..<waveformsInfos.totalSamples))
			}
		}
	}.stateIn(scope, SharingStarted.Eagerly, emptyList())

	/**
	 * It is built from the filtered hrvData, so the histogram and parameters cover only the
	 * selected region.
	 */
	override val rrList = hrvData.map {
		it.toRRList()
	}.stateIn(scope, SharingStarted.Eagerly, emptyList())

	override val histogramControlledByGroupsAmount = MutableStateFlow(true)

	/**
	 * Used by the histogram only while histogramControlledByGroupsAmount is true.
	 */
	override val histogramGroupsAmount = MutableStateFlow(40)

	/**
	 * Used by the histogram only while histogramControlledByGroupsAmount is false.
	 */
	override val histogramStep = MutableStateFlow(10)

	override val histogram = combine(
		rrList,
		histogramControlledByGroupsAmount,
		histogramGroupsAmount,
		histogramStep
	) { rrList, controlledByGroups, groups, step ->
		// The RR intervals of all waveforms are pooled into one histogram; only one of groups or
		// step is used, depending on the mode.
		val rrListFlat = rrList.flatten()
		if (controlledByGroups) {
			rrListFlat.toHistogramInBpmByAmount(groupsAmount = groups)
		} else {
			rrListFlat.toHistogramInBpmByStep(step = step)
		}
	}.stateIn(scope, SharingStarted.Eagerly, HistogramData(emptyList(), 0))

	override val minHeartRate = service.hrvMinimumHeartRate

	override val meanHeartRate = service.hrvMeanHeartRate

	override val maxHeartRate = service.hrvMaximumHeartRate

	// Null while there are fewer than three RR intervals to compute the parameters from.
	override val parameters: StateFlow<HrvParameters?> = HrvParametersFlow(rrList)
		.stateIn(scope, SharingStarted.Eagerly, null)

	override val selectedTab = MutableStateFlow(HrvTab.HRV_GRAPH)

	override val editMode = MutableStateFlow(false)

	// Keeps only the down-sampled part of the waveform covered by the given original absolute indexes
	private fun WaveformData.Static.crop(
		absoluteIndexes: IntRange,
		waveformsInfos: AnalysisWaveformsInfos
	): WaveformData.Static {
		val downSampledAbsoluteIndexes =
			convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(absoluteIndexes, waveformsInfos)
		// The start and length are both in down-sampled units, because the chart waveform is
		// down-sampled.
		return subSet(downSampledAbsoluteIndexes.first, downSampledAbsoluteIndexes.length())
	}

	override fun onEditModeChanged(newMode: Boolean) {
		editMode.update { newMode }
	}

	override fun updateSpeed(speed: EcgSpeed) {
		this.speed.update { speed }
	}

	override fun updateGain(gain: EcgGain) {
		this.gain.update { gain }
	}

	/**
	 * The chart reports indexes relative to the cropped waveform, so the down-sampled selection
	 * start is added to make them absolute. For example, a selection starting at an original index
	 * that converts to 250 turns a visible 0..99 into 250..349.
	 */
	override fun updateVisibleChartIndexes(downSampledAbsoluteIndexes: IntRange) {
		// With no selection the cropped chart starts at sample 0, so no offset is added.
		val absoluteStart = service.hrvSelectionAbsoluteIndexes.value?.first ?: 0
		val downSampledFirstIndex = convertOriginalAbsoluteIndexToDownSampledIndex(
			absoluteStart,
			waveformsInfos.value
		) + downSampledAbsoluteIndexes.first
		val downSampledLastIndex = convertOriginalAbsoluteIndexToDownSampledIndex(
			absoluteStart,
			waveformsInfos.value
		) + downSampledAbsoluteIndexes.last

		chartVisibleIndexes.update {
			IntRange(downSampledFirstIndex, downSampledLastIndex)
		}
	}

	override fun setSelectedLead(lead: EcgLead) {
		selectedLead.update { lead }
	}

	override fun selectAnalysisRegionIndexes(absoluteIndexes: IntRange?) {
		service.selectHrvAnalysisRegionIndexes(absoluteIndexes)
	}

	override fun updateMinHeartRate(newHeartRate: Int) {
		service.updateMinHeartRate(newHeartRate)
	}

	override fun updateMeanHeartRate(newHeartRate: Int) {
		service.updateMeanHeartRate(newHeartRate)
	}

	override fun updateMaxHeartRate(newHeartRate: Int) {
		service.updateMaxHeartRate(newHeartRate)
	}

	/**
	 * This is the inverse of updateVisibleChartIndexes: the chart index is converted to original
	 * samples first, and the selection start is added afterward in original units.
	 */
	override fun updateRIndex(downSampledAbsoluteIndex: Int) {
		val absoluteIndex = convertDownSampledAbsoluteIndexToOriginalAbsoluteIndex(
			downSampledAbsoluteIndex,
			service.waveformsInfos.value
		)
		val absoluteStart = service.hrvSelectionAbsoluteIndexes.value?.first ?: 0
		service.updateRIndex(absoluteIndex + absoluteStart)
	}

	override fun detectRIndexes() {
		service.detectRIndexes(selectedLead.value)
	}

	override fun screenShotAndAddToReport() {
		val hrvData = service.hrvData.value
		val waveformsInfos = service.waveformsInfos.value
		val absoluteIndexes = service.hrvSelectionAbsoluteIndexes.value ?: (0..<waveformsInfos.totalSamples)
		// In groups mode the step is recomputed from the bpm of the selected beats, so the report
		// receives a concrete step either way.
		val histogramStep = if (histogramControlledByGroupsAmount.value) {
			// The selection filter of hrvData is repeated here on the service's current value, and
			// blocks left empty are then dropped before the RR intervals are built.
			val selectedHrv = hrvData.mapIndexed { waveformIndex, hrv ->
				hrv.filter { data ->
					val absoluteIndex = convertRelativeIndexToAbsoluteIndex(
						waveformsInfos.absoluteStartIndexes[waveformIndex], data.rIndex
					)
					absoluteIndex in absoluteIndexes
				}
			}.filter { it.isNotEmpty() }
			val rr = selectedHrv.toRRList().flatten()
			val bpmList = rr.map { it.toBpm().toInt() }
			bpmList.getHistogramStepFromBpmList(groupsAmount = histogramGroupsAmount.value)
		} else {
			this.histogramStep.value
		}
		service.generateEcgReportHrvPdfPage(
			absoluteIndexes,
			histogramStep,
			minHeartRate.value,
			meanHeartRate.value,
			maxHeartRate.value
		)
		// The notification is emitted only after the report page call returns.
		emitNotification(EcgAnalysisViewModelNotifications.AttachScreenShot)
	}

	override fun updateHistogramControlledByGroupsAmount(controlledByGroupsAmount: Boolean) {
		histogramControlledByGroupsAmount.update { controlledByGroupsAmount }
	}

	override fun updateHistogramGroupsAmount(groupsAmount: Int) {
		histogramGroupsAmount.update { groupsAmount }
	}

	override fun updateHistogramStep(step: Int) {
		histogramStep.update { step }
	}

	override fun selectTab(tab: HrvTab) {
		selectedTab.update { tab }
	}

	/**
	 * Moves from Idle to Exporting and then to Exported or Error; nothing in this class sets it
	 * back to Idle.
	 */
	override val exportHrvDataState = MutableStateFlow<ExportHrvDataState>(ExportHrvDataState.Idle)

	override fun resetHeartRates() {
		service.resetHrvHeartRates()
	}

	/**
	 * Writes the HRV points of every waveform as CSV, either into [file] or into one file per
	 * waveform next to it (the base name plus the waveform index, e.g. "hrv.csv" gives "hrv_0.csv"),
	 * then opens each written file.
	 */
	override fun exportHrvDataToFile(file: Path, splitWaveformsInMultiplesFiles: Boolean) {
		// Runs on the IO dispatcher so the file writes and opens stay off the caller's thread.
		scope.launch(AppDispatchers.io) {
			exportHrvDataState.update { ExportHrvDataState.Exporting }
			try {
				val hrv = hrvData.value
				val filePaths = if (splitWaveformsInMultiplesFiles) {
					val parent = file.parent ?: file
					// A name without a dot keeps its whole text as the base and gets an empty
					// extension, so "data" yields "data_0" with no trailing dot.
					val baseName = file.name.substringBeforeLast('.')
					val extension = file.name.substringAfterLast('.', "")
					hrv.mapIndexed { index, points ->
						val name = if (extension.isEmpty()) "${baseName}_$index" else "${baseName}_$index.$extension"
						parent.resolve(name).also { writeHrvPointsToFile(points, it) }
					}
				} else {
					// Here every waveform's points are concatenated in waveform order into one
					// file, with no marker between the blocks.
					writeHrvPointsToFile(hrv.flatten(), file)
					listOf(file)
				}
				// Files are opened only after every write succeeded.
				filePaths.forEach { resourceOpener.openFile(it) }
				emitNotification(EcgAnalysisViewModelNotifications.HrvDataExported)
				exportHrvDataState.update { ExportHrvDataState.Exported }
			} catch (t: Exception) {
				val error = "Failed to write HRV data to file: $file"
				emitNotification(EcgAnalysisViewModelNotifications.FailedToExportHrvData)
				exportHrvDataState.update { ExportHrvDataState.Error(t, error) }
			}
		}
	}

	// One line per beat: the R index and the RR interval before it in milliseconds
	private fun writeHrvPointsToFile(points: List<HrvPoint>, path: Path) {
		// Okio's write creates the file or replaces its existing content.
		FileSystem.SYSTEM.write(path) {
			writeUtf8("rIndex,rrInMs\n")
			// The rIndex is written as stored, relative to its waveform block, not as an absolute
			// recording index.
			points.forEach { point -> writeUtf8("${point.rIndex},${point.lastRRinMs}\n") }
		}
	}

	/**
	 * Because the injection is lazy, declaring it last is harmless; it is first resolved when an
	 * export opens a file.
	 */
	private val resourceOpener by inject<ResourceOpener>()
}

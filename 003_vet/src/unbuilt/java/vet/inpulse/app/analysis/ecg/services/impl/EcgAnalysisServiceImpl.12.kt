/*
 * Keeps electrode inversion corrections and a filter preset in state flows, turns a filter
 * pipeline into a chain of offline IIR filters, and filters several recordings at once. When the
 * notch filter is active and set to auto, the mains frequency is first detected on lead D2.
 * Filtering sets the state to Filtering and resolves the pipeline once. It then runs one async job
 * per recording on the default dispatcher and waits for all of them. Report export checks that
 * every page is generated, orders the pages by index and merges them in the injected scope,
 * turning merge progress, success and failure into notifications.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.Path
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFilterPipeline
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.analysis.ecg.service.PdfMergingResult
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.util.calculateFftSize
import vet.inpulse.app.util.detectUtilityFrequency
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.FilterDefinition
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.FilterResponseType
import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.sigproc.filters.CombinedFilter
import vet.inpulse.sigproc.filters.IIR
import vet.inpulse.sigproc.filters.IIR_TYPE
import vet.inpulse.sigproc.filters.SimpleFilter

/**
 * PDF merging is launched in the given scope, so generateReportPdf returns before the merge
 * finishes.
 */
internal class EcgAnalysisServiceImpl(
    private val scope: CoroutineScope,
    private val reportPdfService: EcgReportPdfService,
) : EcgAnalysisService, NotificationProducer<EcgAnalysisHandlerNotification>, KoinComponent {

    override fun addLeadInversionCorrection(correction: ElectrodeInversionCorrectionType) {
        // Appends to the end, so duplicates are kept and the indices used for removal follow
        // insertion order.
        electrodeInversionCorrections.update { it + correction }
    }

    override fun removeLeadInversionCorrection(index: Int) {
        // Drops only the entry at that position; an index out of range leaves the list unchanged
        // instead of throwing.
        electrodeInversionCorrections.update { it.filterIndexed { i, _ -> i != index } }
    }

    override fun useFilterPreset(preset: EcgAnalysisFiltersPreset) {
        // Replaces any previously chosen preset.
        filterPreset.update { preset }
    }

    private fun configureOfflineFilters(
        samplingFrequency: Int,
        configuration: FilterPipeline,
    ): CombinedFilter {
        // Stages are added in the order the pipeline lists them; an empty pipeline yields a
        // CombinedFilter with no stages.
        val filter = CombinedFilter(samplingFrequency)

        when (configuration) {
            is FilterPipeline.V1 -> {
                configuration.filters.forEach { filterDefinition ->
                    when (filterDefinition) {
                        is FilterDefinition.Butter -> {
                            // Order is fixed at 2 and bandwidth at 0; only the cutoff and response
                            // type come from the definition.
                            val iir = IIR.butter(
                                order = 2,
                                centerFrequency = filterDefinition.cutoffFrequency,
                                bandwidth = 0f,
                                samplingFrequency = samplingFrequency,
                                iirType = filterDefinition.responseType.toIIRType(),
                            )

                            filter.add(
                                SimpleFilter(
                                    frequency = samplingFrequency,
                                    iir = iir,
                                )
                            )
                        }

                        is FilterDefinition.Notch -> {
                            // The width is rounded to the nearest integer and used as q, e.g. 29.6
                            // becomes 30.
                            val notch = IIR.notch(
                                mainsFrequency = filterDefinition.notchFrequency,
                                frequency = samplingFrequency,
                                q = filterDefinition.width.roundToInt(),
                            )

                            filter.add(SimpleFilter(samplingFrequency, notch))
                        }

                        is FilterDefinition.Generic -> {
                            // Generic filters are not applied offline
                        }
                    }
                }
            }
        }

        return filter
    }

    /**
     * The when has no else branch, so a new FilterResponseType value will not compile until it is
     * mapped here.
     */
    private fun FilterResponseType.toIIRType(): IIR_TYPE = when (this) {
        FilterResponseType.LOW_PASS -> IIR_TYPE.LOW_PASS
        FilterResponseType.HIGH_PASS -> IIR_TYPE.HIGH_PASS
        FilterResponseType.BAND_PASS -> IIR_TYPE.BAND_PASS
        FilterResponseType.BAND_STOP -> IIR_TYPE.BAND_STOP
    }

    private fun sweepAndDetectUtilityFrequency(
        waveforms: List<Map<EcgLead, FloatArray>>,
        samplingFrequencies: List<Float>,
    ): UtilityFrequency {
        // zip stops at the shorter list, so unmatched waveforms or frequencies are ignored;
        // recordings without a D2 lead are skipped.
        waveforms.zip(samplingFrequencies).forEach { (waveform, samplingFrequency) ->
            val waveformD2 = waveform[EcgLead.D2] ?: return@forEach

            // Windows start 20 seconds apart: at 250 Hz the step is 5000 samples. Step must be
            // positive, so a frequency that rounds to 0 throws.
            val signalOffset = (samplingFrequency * 20).roundToInt()
            val fftSize = calculateFftSize(waveformD2.size)
            // If the recording is not longer than fftSize, the range is empty and that recording
            // is never tested.
            for (sampleOffset in 0 until (waveformD2.size - fftSize) step signalOffset) {

                val utilityFrequency = detectUtilityFrequency(
                    samples = waveformD2,
                    start = sampleOffset,
                    length = fftSize,
                    samplingRate = samplingFrequency
                )

                // The first window that reports something other than 50 Hz decides the result for
                // all recordings; 50 Hz is returned when none does.
                if (utilityFrequency != UtilityFrequency._50Hz) {
                    return utilityFrequency
                }
            }
        }

        return UtilityFrequency._50Hz
    }

    private fun detectNotchFrequencyIfNeeded(
        waveforms: List<Map<EcgLead, FloatArray>>,
        samplingFrequencies: List<Float>,
        filterPipeline: EcgAnalysisFilterPipeline,
    ): FilterPipeline {
        // Detection runs only when the notch is both active and auto; otherwise the pipeline is
        // converted as given.
        val requestToAutoDetect =
            filterPipeline.notchFilter.isActive && filterPipeline.notchFilter.isAuto

        return if (requestToAutoDetect) {
            val notchFrequency = sweepAndDetectUtilityFrequency(waveforms, samplingFrequencies)
            // Only the notch frequency is replaced. The cast throws ClassCastException if the
            // notch filter's definition is not a Notch.
            filterPipeline
                .copy(
                    notchFilter = filterPipeline.notchFilter.copy(
                        filter = (filterPipeline.notchFilter.filter as FilterDefinition.Notch).copy(
                            notchFrequency = notchFrequency.value
                        ),
                    )
                )
                .toFilterPipeline()
        } else {
            filterPipeline.toFilterPipeline()
        }
    }

    private suspend fun filterWaveforms(
        waveforms: List<Map<EcgLead, FloatArray>>,
        samplingFrequencies: List<Float>,
        filterPipeline: EcgAnalysisFilterPipeline,
    ): List<Map<EcgLead, FloatArray>> {
        // An empty input returns before the state is changed to Filtering.
        if (waveforms.isEmpty()) return emptyList()
        state.update { EcgAnalysisState.Filtering }
        // Resolved once before the jobs start, so every recording uses the same notch frequency.
        val actualFilterPipeline =
            detectNotchFrequencyIfNeeded(waveforms, samplingFrequencies, filterPipeline)

        // The scope shares the caller's Job, so cancelling the caller cancels the jobs, and a
        // failure in one job cancels the others and is rethrown by awaitAll.
        val blockScope = CoroutineScope(coroutineContext)
        val workDispatcher = Dispatchers.Default
        // mapIndexed plus awaitAll keeps the output order equal to the input order. Each job gets
        // its index along with the full frequency list.
        return waveforms.mapIndexed { index, waveform ->
            blockScope.async(workDispatcher) {
                filterWaveform(
                    ecg = waveform,
                    filterPipeline = actualFilterPipeline,
                    samplingFrequencies = samplingFrequencies,
                    index = index,
                    dispatcher = workDispatcher
                )
            }
        }.awaitAll()
    }

    override fun generateReportPdf(pdfPath: Path) {
        // If any page's status is not Generated, an error notification is sent and nothing is
        // merged.
        val hasUngeneratedPages = ecgReportPages.value
            .any { it.status !is EcgReportPageViewState.Status.Generated }
        if (hasUngeneratedPages) {
            emitNotification(EcgAnalysisHandlerNotification.Error("Some pages are not generated yet"))
            return
        }
        // first throws NoSuchElementException when there is no cover page.
        val coverPage = ecgReportPages.value
            .filterIsInstance<EcgReportPageViewState.CoverPage>()
            .first()
        val othersPages = ecgReportPages.value
            .filterNot { it is EcgReportPageViewState.CoverPage }

        // The page lists are captured before launching, so later changes to ecgReportPages don't
        // affect this merge.
        scope.launch {
            val allPages = listOf(coverPage) + othersPages
            // After sorting, the cover page sits wherever its own index places it.
            // filterIsInstance only narrows the type, since every status was already checked to be
            // Generated.
            val ready = allPages
                .sortedBy { it.index }
                .map { it.status }
                .filterIsInstance<EcgReportPageViewState.Status.Generated>()
            // Each result from the merge flow becomes one notification; progress reports step out
            // of total.
            reportPdfService.mergePagesIntoPdf(ready).collect {
                when (it) {
                    is PdfMergingResult.InProgress -> {
                        emitNotification(EcgAnalysisHandlerNotification.Progress(it.step, it.total))
                    }

                    PdfMergingResult.Success -> {
                        emitNotification(EcgAnalysisHandlerNotification.GeneratedReportPdf)
                    }

                    PdfMergingResult.Fail -> {
                        emitNotification(EcgAnalysisHandlerNotification.Error("Failed to merge pages"))
                    }
                }
            }
        }
    }
}

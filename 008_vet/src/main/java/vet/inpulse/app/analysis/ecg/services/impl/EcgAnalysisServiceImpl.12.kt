package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.math.roundToInt
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFilterPipeline
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.util.calculateFftSize
import vet.inpulse.app.util.detectUtilityFrequency
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.FilterDefinition
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.FilterResponseType
import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.sigproc.filters.CombinedFilter
import vet.inpulse.sigproc.filters.IIR
import vet.inpulse.sigproc.filters.IIR_TYPE
import vet.inpulse.sigproc.filters.SimpleFilter

class EcgAnalysisServiceImpl(
    private val logger: LoggerInterface,
    private val scope: CoroutineScope,
) : EcgAnalysisService, NotificationProducer<EcgAnalysisHandlerNotification>, KoinComponent {

    override fun useFilterPreset(preset: EcgAnalysisFiltersPreset) {
        filterPreset.update { preset }
    }

    override fun removeLeadInversionCorrection(index: Int) {
        // An index outside the list leaves it unchanged.
        electrodeInversionCorrections.update { currentList: List<ElectrodeInversionCorrectionType> ->
            currentList.filterIndexed { i, _ -> i != index }
        }
    }

    private fun FilterResponseType.toIIRType() = when (this) {
        FilterResponseType.LOW_PASS -> IIR_TYPE.LOW_PASS
        FilterResponseType.HIGH_PASS -> IIR_TYPE.HIGH_PASS
        FilterResponseType.BAND_PASS -> IIR_TYPE.BAND_PASS
        FilterResponseType.BAND_STOP -> IIR_TYPE.BAND_STOP
    }

    private fun configureOfflineFilters(samplingFrequency: Int, configuration: FilterPipeline): CombinedFilter {
        val filter = CombinedFilter(samplingFrequency)
        when (configuration) {
            is FilterPipeline.V1 -> {
                // Filters are added in list order. Generic definitions add no stage.
                configuration.filters.forEach {
                    when (it) {
                        is FilterDefinition.Butter -> filter.add(
                            SimpleFilter(
                                samplingFrequency,
                                IIR.butter(
                                    order = 2,
                                    lowerCutoff = it.cutoffFrequency,
                                    higherCutoff = 0.0f,
                                    samplingFrequency = samplingFrequency,
                                    type = it.responseType.toIIRType()
                                )
                            )
                        )

                        is FilterDefinition.Generic -> {
                            // No filter to add here
                        }

                        is FilterDefinition.Notch -> filter.add(
                            SimpleFilter(
                                samplingFrequency,
                                IIR.notch(it.notchFrequency, samplingFrequency, it.width.roundToInt())
                            )
                        )
                    }
                }
            }
        }
        return filter
    }

    private fun sweepAndDetectUtilityFrequency(
        waveforms: List<Map<EcgLead, FloatArray>>,
        samplingFrequencies: List<Float>,
    ): UtilityFrequency {
        // Sweeps the D2 lead of every waveform and returns the first detected frequency other than 50 Hz.
        for ((waveform: Map<EcgLead, FloatArray>, samplingFrequency: Float) in waveforms.zip(samplingFrequencies)) {
            // Waveforms without a D2 lead are skipped. zip stops at the shorter of the two lists.
            val d2 = waveform[EcgLead.D2] ?: continue

            // Here we roughly sweep the waveform with the step of 20 seconds.
            val sweepStep = (samplingFrequency * 20).roundToInt()
            val fftSize = calculateFftSize(d2.size)

            var i = 0
            // A window is scanned only while it starts at i and still leaves at least one sample
            // after it. When fftSize is not smaller than the lead length, that lead contributes
            // nothing.
            while (i + fftSize < d2.size) {
                val peakFrequency = detectUtilityFrequency(
                    signal = d2,
                    offset = i,
                    fftSize = fftSize,
                    samplingFrequency = samplingFrequency
                )
                // 50 Hz is the fallback result, so the first window reporting any other frequency
                // decides for the whole set. Later windows and waveforms are not checked.
                if (peakFrequency != UtilityFrequency._50Hz) {
                    return peakFrequency
                }
                i += sweepStep
            }
        }

        // Always return 50 Hz if we couldn't detect any
        return UtilityFrequency._50Hz
    }

    private fun detectNotchFrequencyIfNeeded(
        waveforms: List<Map<EcgLead, FloatArray>>,
        samplingFrequencies: List<Float>,
        filterPipeline: EcgAnalysisFilterPipeline,
    ): FilterPipeline {
        val isEnabled = filterPipeline.notchFilter.isActive
        val isAuto = filterPipeline.notchFilter.isAuto

        // The frequency is only replaced when the notch is both active and auto. Otherwise the
        // configured pipeline is converted unchanged.
        return if (isEnabled && isAuto) {
            val utilityFrequency = sweepAndDetectUtilityFrequency(
                waveforms = waveforms,
                samplingFrequencies = samplingFrequencies
            )

            val adaptedFilter = filterPipeline
                .copy(
                    notchFilter = filterPipeline.notchFilter.copy(
                        filter = (filterPipeline.notchFilter.filter as FilterDefinition.Notch).copy(
                            notchFrequency = utilityFrequency.value,
                        )
                    )
                )

            adaptedFilter.toFilterPipeline()

        } else {
            filterPipeline.toFilterPipeline()
        }
    }

    private suspend fun filterWaveforms(
        waveforms: List<Map<EcgLead, FloatArray>>,
        samplingFrequencies: List<Float>,
        filterPipeline: EcgAnalysisFilterPipeline,
    ): List<Map<EcgLead, FloatArray>> {
        // Empty input returns before the state changes, so the state does not move to Filtering.
        if (waveforms.isEmpty()) {
            return emptyList()
        }

        state.update { EcgAnalysisState.Filtering }

        // Detect the notch frequency before starting the filtering.
        val actualPipeline = detectNotchFrequencyIfNeeded(
            waveforms = waveforms,
            samplingFrequencies = samplingFrequencies,
            filterPipeline = filterPipeline
        )

        // This scope shares the caller's context and Job, so the async jobs are cancelled with the
        // caller. awaitAll rethrows the first failure.
        val scope = CoroutineScope(currentCoroutineContext())
        val dispatcher = Dispatchers.Default

        // Parallel filtering of all waveforms.
        return waveforms
            .mapIndexed { waveformIndex, waveform ->
                scope.async(dispatcher) {
                    // Each lead is filtered independently, using the sampling frequency at the
                    // same index as its waveform.
                    waveform.mapValues { (_, data) ->
                        data.filterWaveform(actualPipeline, samplingFrequencies[waveformIndex])
                    }
                }
            }
            .awaitAll()
    }

    private fun FloatArray.filterWaveform(
        filterPipeline: FilterPipeline,
        samplingFrequency: Float,
    ): FloatArray {
        val (data, duration) = measureTimedValue {
            // A fresh filter chain is built for every lead array, so no filter instance is shared
            // between parallel coroutines. The frequency is rounded, for example 499.6 to 500.
            val filter: CombinedFilter = configureOfflineFilters(samplingFrequency.roundToInt(), filterPipeline)
            val outData = FloatArray(this.size)
            filter.filtFilt(this, 0, outData, 0, outData.size)
            outData
        }

        logger.t { "Waveform filtered in $duration, size: ${this.size}, sampling frequency: $samplingFrequency" }

        return data
    }

    /**
     * Processes the waveforms in parallel by applying inversion corrections and augmented leads calculations
     * with [processSingleWaveform].
     *
     * @param waveforms The list of waveforms to process. Each waveform is a map where the key is an [EcgLead] and the value is a [FloatArray].
     * @return The processed waveforms as [AnalysisWaveform]s, each with its sampling frequency and the summed size of the preceding waveforms as offset.
     */
    private suspend fun processWaveforms(
        waveforms: List<Map<EcgLead, FloatArray>>,
        corrections: List<ElectrodeInversionCorrectionType>,
        useCabrera: Boolean,
        samplingFrequencies: List<Float>,
        waveformsSizes: List<Int>,
    ): List<AnalysisWaveform> {
        if (waveforms.isEmpty()) {
            return emptyList()
        }
        // Update the analysis state to PROCESSING.
        state.update { EcgAnalysisState.Processing }

        val scope = CoroutineScope(currentCoroutineContext())

        // awaitAll returns results in input order, so the indices below still match the sampling
        // frequencies and sizes.
        return waveforms
            .map { waveform ->
                scope.async(Dispatchers.Default) {
                    logger.t { "Processing waveform with size: ${waveform.values.first().size}, leads: ${waveform.keys.joinToString()}" }
                    processSingleWaveform(waveform, corrections, useCabrera)
                }
            }
            .awaitAll()
            .mapIndexed { waveformIndex, data ->
                AnalysisWaveform(
                    data = data,
                    samplingFrequency = samplingFrequencies[waveformIndex],
                    startingOffset = waveformsSizes.take(waveformIndex).sum()
                )
            }
    }
}

/*
 * Filters raw lead samples through an offline pipeline and turns a batch of multi-lead recordings
 * into AnalysisWaveform results. processWaveforms sets the shared state to Processing, starts one
 * coroutine per recording on the Default dispatcher and waits for all of them. It then pairs each
 * result with its sampling frequency and start offset. samplingFrequencies and waveformsSizes are
 * read by position, so each needs at least as many entries as waveforms.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.shared.log.LoggerInterface

// ECG analysis service: filters a single waveform offline and runs the per-waveform
// processing in parallel, then builds the results.
class EcgAnalysisServiceImpl : EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification>,
    KoinComponent {

    private val logger: LoggerInterface

    private val scope: CoroutineScope

    fun FloatArray.filterWaveform(
        filterPipeline: FilterPipeline,
        samplingFrequency: Float
    ): FloatArray {

        val (result, duration) = measureTimedValue {
            // The frequency is rounded to the nearest integer first, so 249.6 Hz and 250.4 Hz
            // build the same filters.
            val filter = configureOfflineFilters(samplingFrequency.roundToInt(), filterPipeline)
            // Output goes into a fresh array of the input's length, written from offset 0 over the
            // full size.
            val normalizedArray = FloatArray(this.size)
            filter.filtFilt(this, 0, normalizedArray, 0, this.size)
            normalizedArray
        }

        logger.t { "Waveform filtered in $duration, size: ${this.size}, sampling frequency: $samplingFrequency" }

        return result
    }

    suspend fun processWaveforms(
        waveforms: List<Map<EcgLead, FloatArray>>,
        corrections: List<ElectrodeInversionCorrectionType>,
        useCabrera: Boolean,
        samplingFrequencies:  List<Float>,
        waveformsSizes: List<Int>
    ): List<AnalysisWaveform> {

        // An empty batch returns before the state is touched, so the state keeps its previous
        // value.
        if (waveforms.isEmpty()) return emptyList()

        state.update { EcgAnalysisState.Processing }

        // Child jobs run in the caller's context rather than the service scope
        val scope = CoroutineScope(coroutineContext)

        // awaitAll keeps input order, so processedData[i] belongs to waveforms[i], and a failure
        // in any child is thrown to the caller.
        val processedData = waveforms.map {
            scope.async(Dispatchers.Default) {
                logger.t { "Processing waveform with size: ${it.values.first().size}, leads: ${it.keys.joinToString()}" }
                processSingleWaveform(it, corrections, useCabrera)
            }
        }.awaitAll()


        // With sizes [1000, 1500, 800], the offsets come out as 0, 1000 and 2500.
        return processedData.mapIndexed { index, data ->
            AnalysisWaveform(
                samples = data,
                frequency = samplingFrequencies[index],
                durationStart = waveformsSizes.take(index).sum() // Sum of previous waveform sizes
            )
        }

    }
}

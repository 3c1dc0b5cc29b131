/*
 * Builds the full set of leads for one waveform map. D1 and D2 are corrected first, then D3, aVF,
 * aVL and aVR are computed sample by sample in four parallel coroutines from the corrected pair.
 * The precordial and PAD leads are copied over unchanged. processSingleWaveform runs this whole
 * flow, uses expandDerivation for each derived lead, and logs how long it took at trace level.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.concurrent.atomics.ExperimentalAtomicApi
import kotlin.coroutines.coroutineContext
import kotlin.time.ExperimentalTime
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgLead.Companion.precordials
import vet.inpulse.core.models.model.EcgLead.D1
import vet.inpulse.core.models.model.EcgLead.D2
import vet.inpulse.core.models.model.EcgLead.D3
import vet.inpulse.core.models.model.EcgLead.PAD
import vet.inpulse.core.models.model.EcgLead.aVF
import vet.inpulse.core.models.model.EcgLead.aVL
import vet.inpulse.core.models.model.EcgLead.aVR
import vet.inpulse.miroza.core.util.EcgLeadCalculation
import vet.inpulse.shared.log.LoggerInterface

@OptIn(ExperimentalAtomicApi::class, ExperimentalTime::class)
internal class EcgAnalysisServiceImpl : EcgAnalysisService, NotificationProducer<EcgAnalysisHandlerNotification>, KoinComponent {
    private val logger: LoggerInterface = log<EcgAnalysisServiceImpl>()

    /**
     * Because of SupervisorJob, a failing child of this scope does not cancel the other children
     * of the same scope.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default
    )

    /**
     * Applies the electrode corrections to D1 and D2, derives D3, aVF, aVL and aVR concurrently
     * and merges them with the corrected D1/D2 and the precordial and PAD leads present in [waveform].
     */
    private suspend fun processSingleWaveform(
        waveform: Map<EcgLead, FloatArray>,
        corrections: List<ElectrodeInversionCorrectionType>,
        useCabrera: Boolean
    ): Map<EcgLead, FloatArray> {
        val timedResult = measureTimedValue {
            // Both D1 and D2 must be present: a missing one makes !! throw NullPointerException
            // before any work starts.
            val d1 = waveform[D1]!!
            val d2 = waveform[D2]!!
            // Corrections are applied before the derived leads are computed concurrently.
            val (correctedD1, correctedD2) = applyCorrections(d1, d2, corrections)

            // This scope wraps the caller's context, so the async tasks are children of the
            // caller's job. Cancelling the caller cancels them, and a failing task fails the
            // caller's job.
            val scope = CoroutineScope(coroutineContext)
            val dispatcher = Dispatchers.Default
            val processVectors =
                listOf(
                    scope.async(dispatcher) {
                        // The four tasks only read the shared corrected arrays and each writes to
                        // its own new output array, so they share no mutable state.
                        D3  to  expandDerivation(correctedD1, correctedD2) { d1Sample, d2Sample -> EcgLeadCalculation.calculaBipolarD3(d1Sample, d2Sample) }
                    },
                    scope.async(dispatcher) {
                        aVF to  expandDerivation(correctedD1, correctedD2) { d1Sample, d2Sample -> EcgLeadCalculation.calcula_aVF(d1Sample, d2Sample) }
                    },
                    scope.async(dispatcher) {
                        aVL to  expandDerivation(correctedD1, correctedD2) { d1Sample, d2Sample -> EcgLeadCalculation.calcula_aVL(d1Sample, d2Sample) }
                    },
                    scope.async(dispatcher) {
                        aVR to  expandDerivation(correctedD1, correctedD2) { d1Sample, d2Sample ->
                            val aVR = EcgLeadCalculation.calcula_aVR(d1Sample, d2Sample)
                            // With useCabrera, each aVR sample is negated, so 0.3 becomes -0.3.
                            if (useCabrera) { -aVR } else { aVR }
                        }
                    }
                )

            // mapNotNull skips any precordial or PAD lead that is absent from the input.
            val others = (precordials + PAD).mapNotNull { lead -> waveform[lead]?.let { lead to it } }

            val expanded = processVectors.awaitAll().toMap()

            // Only corrected D1/D2, the copied leads and the four computed leads are included. Any
            // other key in the input, such as a D3 that was supplied, is dropped.
            mutableMapOf(D1 to correctedD1, D2 to correctedD2).apply {
                putAll(others)
                putAll(expanded)
            }
        }
        val expandedLeads = timedResult.value
        val duration = timedResult.duration
        logger.t { "Waveform processed in $duration, size: ${expandedLeads.size}, leads: ${expandedLeads.keys.joinToString()}" }

        return expandedLeads
    }

    /**
     * The output length follows d2. If d1 is shorter, indexing throws
     * ArrayIndexOutOfBoundsException. If d1 is longer, its extra samples are ignored: with d1 of
     * size 5 and d2 of size 4, four samples are produced.
     */
    private fun expandDerivation(d1: FloatArray, d2: FloatArray, process: (Float, Float) -> Float): FloatArray {
        val output = FloatArray(d2.size)
        for (index in 0 until d2.size) {
            output[index] = process(d1[index], d2[index])
        }
        return output
    }

}

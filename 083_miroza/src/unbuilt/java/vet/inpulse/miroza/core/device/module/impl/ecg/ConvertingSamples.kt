/*
 * Reads the engine's incoming messages for the epoch that is current at start, until a stop is
 * signaled. ECG and PPG packets become SignalData, with timestamps derived from their sample ids.
 * Lost-sample notices become UncertaintyData. PPG sample ids also feed the sampling rate
 * estimator. Timestamps are anchored to a wall-clock time and a sample id, both taken from the
 * first ECG or PPG packet converted.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlin.LazyThreadSafetyMode
import kotlin.time.Clock
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl
import vet.inpulse.miroza.core.device.data.EcgData

/**
 * Collects the incoming messages of the engine's current epoch until the
 * engine signals a stop, and converts them into sample data.
 */
internal class ConvertingSamples(
        val module: EcgPpgModuleForInMonitorBasic,
        val ppgSamplingRateEstimator: SamplingRateEstimatorImpl,
) {
    suspend fun convert() {
        // Lazy, so the clock is read when the first SignalData is built, not when convert starts.
        val firstSampleTimestamp: Long by lazy(LazyThreadSafetyMode.NONE) {
            Clock.System.now().toEpochMilliseconds()
        }
        // Sample period in milliseconds: a nominal 250 Hz, for example, gives 4.0 ms.
        val tsEcg = 1000.0 / EcgPpgModuleForInMonitorBasic.defaultEcgSamplingRate.nominal
        val tsPpg = 1000.0 / EcgPpgModuleForInMonitorBasic.defaultPpgSamplingRate.nominal
        // -1 means no ECG or PPG packet has been seen yet. Whichever type arrives first sets the
        // reference id for both.
        var firstPacketId = -1
        val interactor = module.interactor
        val epoch = interactor.engine.getCurrentEpoch()
        // Collection ends once onStopSignal fires, through whileStopNotSignaled.
        interactor.engine.incomingMessageStream
                .whileStopNotSignaled(interactor.engine.onStopSignal)
                // only messages received in the epoch current at start
                .filter { it.epoch == epoch }
                .map { it.message }
                .collect { data ->
                    when (data) {
                        is EcgData -> {
                            // Reading samples[0] requires each ECG packet to hold at least one
                            // sample.
                            if (firstPacketId == -1) {
                                firstPacketId = data.samples[0].sampleId
                            }
                            // The timestamp adds the id offset times the period, truncated to a
                            // Long: first id 100, current id 110 and a 4.0 ms period give +40 ms.
                            // Each sample becomes a one-element row.
                            SignalData(
                                    timestamp = firstSampleTimestamp +
                                            ((data.samples[0].sampleId - firstPacketId) * tsEcg).toLong(),
                                    values = data.samples.map { listOf(it.data) }.toTypedArray(),
                                    packetNumber = data.packetNumber,
                                    sampleId = data.samples[0].sampleId,
                            )
                        }
                        is PpgData -> {
                            if (firstPacketId == -1) {
                                firstPacketId = data.sampleId
                            }
                            val sampleId = data.sampleId
                            // Only PPG sample ids are given to the rate estimator.
                            ppgSamplingRateEstimator.add(sampleId)
                            // Two rows, one per LED, each holding the red, IR and green readings.
                            SignalData(
                                    timestamp = firstSampleTimestamp +
                                            ((sampleId - firstPacketId) * tsPpg).toLong(),
                                    values = arrayOf(
                                            listOf(data.led1Red, data.led1Ir, data.led1Green),
                                            listOf(data.led2Red, data.led2Ir, data.led2Green),
                                    ),
                                    packetNumber = data.packetNumber,
                                    sampleId = data.sampleId,
                            )
                        }
                        is LostSamples -> {
                            // Carries only the lost-sample count, so no timestamp is computed for
                            // a gap.
                            UncertaintyData(
                                    numLost = data.numSamplesLost,
                            )
                        }
                        else -> {
                            // Any other message type converts to nothing.
                            null
                        }
                    }
                }
    }
}

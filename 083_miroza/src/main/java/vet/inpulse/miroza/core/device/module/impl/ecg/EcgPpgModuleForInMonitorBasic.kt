/*
 * Turns EcgPpgData packets from the device's incoming message stream into timestamped ECG and PPG
 * sample flows, and sends PPG calibration, parameter and diagnosis requests through the
 * interactor. startConvertingSamples runs three coroutines under one job: a packet collector that
 * emits two ECG samples and one PPG sample per packet, a SamplingRateWatcher that shares the
 * collector's rate estimator, and a gap detector on the PPG stream that counts lost samples. The
 * red and IR gain caches carry the last accepted PPG gains from one packet to the next.
 * stopConvertingSamples cancels that job, and a restart cancels the previous job first.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlin.math.roundToLong
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.miroza.core.device.data.PpgCalibrationControlMode
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.miroza.core.device.data.PpgDiagnosis
import vet.inpulse.miroza.core.device.data.PpgState
import vet.inpulse.miroza.core.device.module.EcgModule
import vet.inpulse.miroza.core.device.module.PpgModule
import vet.inpulse.miroza.core.device.module.hardware.Ads129xCalculator
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.EcgPpgData
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.miroza.core.protocol.message.MonitorEcgSample
import vet.inpulse.miroza.core.protocol.message.MonitorPpgSample
import vet.inpulse.miroza.core.protocol.message.PpgDiagnosisMessage
import vet.inpulse.miroza.core.protocol.message.PpgGetDiagnosis
import vet.inpulse.miroza.core.protocol.message.PpgGetParameters
import vet.inpulse.miroza.core.protocol.message.PpgParameters
import vet.inpulse.miroza.core.protocol.message.PpgSamplingRate
import vet.inpulse.miroza.core.protocol.message.PpgSetParameters
import vet.inpulse.miroza.core.protocol.message.PpgStartCalibration
import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl
import vet.inpulse.miroza.core.util.convertPpgRawVoltageToCurrent
import vet.inpulse.miroza.core.util.detectGap
import vet.inpulse.shared.models.EcgLeadData

/**
 * Module to access ECG / PPG features for InMonitor Basic device
 */
class EcgPpgModuleForInMonitorBasic internal constructor(
    private val interactor: Interactor,
    override val ppgCalibrationControlMode: PpgCalibrationControlMode
) : EcgModule, PpgModule {

    /**
     * Nominal defaults used for the timestamp periods and for the sampling rates published at
     * start.
     */
    companion object {
        internal val defaultPpgSamplingRate = PpgSamplingRate.Hz250
        internal val defaultEcgSamplingRate = EcgSamplingRate.Hz500
    }

    // 2.4V reference, gain 2
    private val adsCalculator = Ads129xCalculator(2.4f, 2)

    /**
     * No replay and a 2000-element extra buffer. Emit suspends once a subscriber's buffer is full,
     * which slows the packet collector. With no subscribers, emitted samples are dropped.
     */
    private val _ecgStream = MutableSharedFlow<EcgData>(0, 2000)
    override fun ecgStream(): Flow<EcgData> = _ecgStream

    /**
     * Half the ECG buffer, since each packet yields one PPG sample for every two ECG samples.
     */
    private val _ppgStream = MutableSharedFlow<PpgData>(0, 1000)
    override fun ppgStream(): Flow<PpgData> = _ppgStream

    /**
     * Parent of every coroutine started by startConvertingSamples. It is null while stopped.
     */
    private var acquisitionJob: Job? = null

    override val ecgDataType: EcgDataType = EcgDataType.BIPOLARS_WITH_1_PRECORDIAL

    /**
     * Rates read 0 until startConvertingSamples publishes them. The shown code only ever adds to
     * the lost-sample counters, so a restart does not reset them.
     */
    override val ppgSamplingRate = MutableStateFlow(0F)
    override val ecgSamplingRate = MutableStateFlow(0F)
    override val ppgLostSamples = MutableStateFlow(0)
    override val ecgLostSamples = MutableStateFlow(0)

    /**
     * We cache the last G1/G2 used, in case we have an invalid state with one of the red or IR gain value
     */
    private var lastG1Red = 1
    /**
     * Used only until a gain value in the valid range arrives.
     */
    private var lastG2Red = 0
    private var lastG1IR = 1
    private var lastG2IR = 0

    /**
     * Example: 5.validOrElse(1..4, 2) gives 2, while 3.validOrElse(1..4, 2) gives 3.
     */
    private fun Int.validOrElse(valid: ClosedRange<Int>, orElse: Int) = if (valid.contains(this)) this else orElse

    /**
     * Each call updates the red cache as a side effect. An out-of-range gain falls back to the
     * last accepted value for that gain, so one bad field does not change the conversion.
     */
    private fun getConvertedRed(sample: MonitorPpgSample.V2): Float {
        lastG1Red = sample.state.gainRed1.validOrElse(PpgState.VALID_G1_RANGE, lastG1Red)
        lastG2Red = sample.state.gainRed2.validOrElse(PpgState.VALID_G2_RANGE, lastG2Red)
        return convertPpgRawVoltageToCurrent(sample.red, sample.redLight, lastG1Red, lastG2Red)
    }

    /**
     * The IR cache is kept apart from the red cache, so each channel falls back on its own last
     * accepted gains.
     */
    private fun getConvertedIr(sample: MonitorPpgSample.V2): Float {
        lastG1IR = sample.state.gainIR1.validOrElse(PpgState.VALID_G1_RANGE, lastG1IR)
        lastG2IR = sample.state.gainIR2.validOrElse(PpgState.VALID_G2_RANGE, lastG2IR)
        return convertPpgRawVoltageToCurrent(sample.infraRed, sample.infraRedLight, lastG1IR, lastG2IR)
    }

    /**
     * Lead order in the array follows lead1, lead2, lead3. Each lead is scaled by the calculator
     * set up with a 2.4 V reference and gain 2.
     */
    private fun convertEcgSamples(sample: MonitorEcgSample): EcgLeadData {
        return EcgLeadData(
            floatArrayOf(
                adsCalculator.adcToMilliVolts(sample.lead1),
                adsCalculator.adcToMilliVolts(sample.lead2),
                adsCalculator.adcToMilliVolts(sample.lead3)
            )
        )
    }

    /**
     * Emit two EcgData messages, as InM Basic transmits 2 ECG samples in each packet.
     */
    private suspend fun emitEcgSamples(firstTimestamp: Long, packet: EcgPpgData, ts: Double, firstPacketId: Int) {
        // Sample ids count from the first packet. With firstPacketId 100 and packetId 103,
        // sampleNum is 6, so this packet yields ids 6 and 7.
        val sampleNum = (packet.packetId - firstPacketId) * 2
        // At 500 Hz, ts is 2 ms, so sample 6 is stamped firstTimestamp + 12.
        val sampleTimestamp = firstTimestamp + (ts * sampleNum).roundToLong()
        val dat1 = EcgData(
            sampleId = sampleNum,
            leads = convertEcgSamples(packet.ecgSample1),
            leadOffs = EcgLeadOff.fromInMonitorBasic(packet.ecgSample1.leadOff),
            timestamp = sampleTimestamp,
        )
        // The second sample is one period later: 12 + 2 = 14 ms after the reference.
        val dat2 = EcgData(
            sampleId = sampleNum + 1,
            leads = convertEcgSamples(packet.ecgSample2),
            leadOffs = EcgLeadOff.fromInMonitorBasic(packet.ecgSample2.leadOff),
            timestamp = (sampleTimestamp + ts).roundToLong(),
        )
        // Emitting in this order keeps ECG sample ids ascending on the stream.
        _ecgStream.emit(dat1)
        _ecgStream.emit(dat2)
    }

    private suspend fun emitPpgSample(firstTimestamp: Long, packet: EcgPpgData, ts: Double, firstPacketId: Int) {
        // At 250 Hz, ts is 4 ms, so packet 103 with the first packet at 100 gets an offset of 12
        // ms, the same as that packet's first ECG sample. The PpgData below carries the raw
        // packetId as its id, not this offset.
        val sampleNum = packet.packetId - firstPacketId
        val sampleTimestamp = firstTimestamp + (sampleNum * ts).roundToLong()
        // V1 carries no raw readings or light values, so those four fields are null. V2 converts
        // the raw readings with the cached gains and also keeps the raw values.
        val data = when (val sample = packet.ppgSample) {
            // InM Basic v1 - values are transmitted as float bits
            is MonitorPpgSample.V1 -> PpgData(
                packet.packetId,
                Float.fromBits(sample.red),
                Float.fromBits(sample.infraRed),
                sample.status,
                null,
                null,
                null,
                null,
                sample.state,
                sampleTimestamp
            )
            // InM Basic v2 - raw values converted to current
            is MonitorPpgSample.V2 -> PpgData(
                packet.packetId,
                getConvertedRed(sample),
                getConvertedIr(sample),
                sample.state.status,
                sample.red,
                sample.infraRed,
                sample.redLight,
                sample.infraRedLight,
                sample.state,
                sampleTimestamp
            )
        }
        _ppgStream.emit(data)
    }

    /**
     * ECG is always published at twice the PPG rate. For example, 250 becomes 500.
     */
    internal fun updateSamplingRate(ppgFs: Float) {
        ppgSamplingRate.value = ppgFs
        ecgSamplingRate.value = 2 * ppgFs
    }

    /**
     * Estimates the PPG sampling rate and emits the ECG/PPG data of the incoming packets.
     *
     * *Note*: ECG sampling rate is always 2x the PPG sampling rate.
     * The ECG and PPG streams are collected separately, even though they arrive in the same message.
     */
    fun startConvertingSamples(scope: CoroutineScope) {
        // Cancelling first ensures only one acquisition runs at a time. The new job is a child of
        // the scope's job, so cancelling the scope stops acquisition, while cancelling the
        // acquisition leaves the scope running.
        acquisitionJob?.cancel()
        acquisitionJob = Job(scope.coroutineContext[Job])

        val ppgSamplingRate = defaultPpgSamplingRate.nominal
        // The estimator is built with ten times the nominal rate, which is 2500 for the 250 Hz
        // default.
        val dataEmitter = SamplingRateEstimatorImpl((ppgSamplingRate * 10).toInt())

        // The nominal rates are published before any packet arrives.
        updateSamplingRate(ppgSamplingRate)

        scope.launch(acquisitionJob!!) {
            launch {
                // The wall-clock reference is taken lazily, at the first packet converted, so
                // startup delay does not shift every timestamp.
                val firstSampleTimestamp = lazy { Clock.System.now().toEpochMilliseconds() }
                // Sample periods in milliseconds from the nominal rates; ECG runs at twice the
                // PPG rate.
                val tsEcg = 1000.0 / defaultEcgSamplingRate.nominal
                val tsPpg = 1000.0 / defaultPpgSamplingRate.nominal
                // -1 marks that no packet has been seen yet
                var firstPacketId = -1
                // The epoch is captured at start, so messages tagged with an earlier epoch are
                // filtered out.
                val epoch = interactor.engine.currentEpoch
                EcgPpgMessageFlow(
                    interactor.engine.incomingMessageStream
                        .whileStopNotSignaled(interactor.engine.onStopSignal)
                        // only EcgPpgData messages from the epoch current at start onwards
                        .filter { it.epoch >= epoch && it.message is EcgPpgData }
                ).collect { packet ->
                    // The first received packet id is the reference for all later packets
                    if (firstPacketId < 0) {
                        firstPacketId = packet.packetId
                    }
                    // The estimator is fed once per packet with its id, before the samples are
                    // emitted.
                    dataEmitter.update(packet.packetId, 1)
                    // The first read fixes the clock reference, and every later packet reuses it.
                    val firstTimestamp = firstSampleTimestamp.value
                    // ECG is emitted before PPG for each packet. Both use the same reference and
                    // first packet id, so their timestamps line up.
                    emitEcgSamples(firstTimestamp, packet, tsEcg, firstPacketId)
                    emitPpgSample(firstTimestamp, packet, tsPpg, firstPacketId)
                }
            }
            launch {
                // Runs alongside the collector and reads the same estimator that the collector
                // updates.
                SamplingRateWatcher(dataEmitter, this@EcgPpgModuleForInMonitorBasic).watch()
            }
            // Launched inside the acquisition job, so it is cancelled with it. Because the PPG
            // flow has no replay, samples emitted before it subscribes are never checked for gaps.
            startMonitoringLostSamples(this)
        }
    }

    /**
     * Stop collecting data samples. Call startConvertingSamples to restart.
     */
    fun stopConvertingSamples() {
        // The published rates and lost-sample counts keep their last values after stopping.
        acquisitionJob?.cancel()
        acquisitionJob = null
    }

    override suspend fun calibratePpg(ppgCalibrationParameters: PpgCalibrationParameters): Result<Boolean> {
        // FULL_DEVICE returns success(false) without sending anything. The other two modes
        // validate the parameters first.
        return when (ppgCalibrationControlMode) {
            PpgCalibrationControlMode.FULL_DEVICE -> Result.success(false)
            PpgCalibrationControlMode.MIXED,
            PpgCalibrationControlMode.FULL_CLIENT -> {
                if (ppgCalibrationParameters.valid()) {
                    interactor.sendAndCheckAckOrNack(PpgStartCalibration(ppgCalibrationParameters))
                } else {
                    Result.failure(
                        IllegalArgumentException(
                            "Value in $ppgCalibrationParameters is out of valid bounds."
                        )
                    )
                }
            }
        }
    }

    override suspend fun setPpgParameters(ppgState: PpgState): Result<Boolean> {
        // Invalid parameters fail here without any message being sent to the device.
        return if (ppgState.valid()) {
            interactor.sendAndCheckAckOrNack(PpgSetParameters(ppgState))
        } else {
            Result.failure(IllegalArgumentException("Value in $ppgState is out of valid bounds."))
        }
    }

    override suspend fun getPpgParameters(): Result<PpgState> {
        // Waits for a PpgParameters reply. The cast below holds because the predicate accepts only
        // that type.
        return interactor.sendAndWaitForResponse(
            PpgGetParameters,
            { it is PpgParameters },
            1,
            1000
        ).map {
            it.message as PpgParameters
        }.map {
            it.params
        }
    }

    override suspend fun requestPpgDiagnosis(): Result<PpgDiagnosis> {
        // Same request-and-wait pattern as getPpgParameters, but it matches a PpgDiagnosisMessage
        // reply.
        return interactor.sendAndWaitForResponse(
            PpgGetDiagnosis,
            { it is PpgDiagnosisMessage },
            1,
            1000
        ).map {
            it.message as PpgDiagnosisMessage
        }.map {
            it.diagnosis
        }
    }

    /**
     * Gaps are found in the PPG sample ids, which are packet ids, so each missing id counts as one
     * lost PPG sample and two lost ECG samples.
     */
    private fun startMonitoringLostSamples(scope: CoroutineScope) {
        scope.launch {
            ppgStream()
                .map { it.sampleId }
                .detectGap()
                .collect { gap ->
                    // Each PPG packet also carries two ECG samples
                    ppgLostSamples.value += gap.numSamplesLost
                    ecgLostSamples.value += 2 * gap.numSamplesLost
                }
        }
    }
}

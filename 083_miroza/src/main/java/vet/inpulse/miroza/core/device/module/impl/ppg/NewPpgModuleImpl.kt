/*
 * Turns incoming PPG sample messages from the interactor's engine into a shared stream of
 * converted PpgData, and also sends calibration and parameter commands to the device.
 * startConvertingSamples must run before any data flows. It cancels any earlier run, then starts
 * three child coroutines under one new job: the conversion pipeline, a SamplingRateWatcher and a
 * lost-sample monitor. The collector and the watcher share one samplingRateEstimator. The
 * lost-sample monitor reads this module's own output stream. stopConvertingData cancels all three
 * together.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import kotlin.jvm.internal.Ref
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch
import vet.inpulse.miroza.core.device.data.PpgCalibrationControlMode
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.miroza.core.device.data.PpgDiagnosis
import vet.inpulse.miroza.core.device.data.PpgState
import vet.inpulse.miroza.core.device.module.PpgModule
import vet.inpulse.miroza.core.device.module.impl.SampleIdWithTimestamp
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.ModuleConfig
import vet.inpulse.miroza.core.protocol.message.PpgDiagnosisMessage
import vet.inpulse.miroza.core.protocol.message.PpgGetDiagnosis
import vet.inpulse.miroza.core.protocol.message.PpgGetParameters
import vet.inpulse.miroza.core.protocol.message.PpgModuleSample
import vet.inpulse.miroza.core.protocol.message.PpgParameters
import vet.inpulse.miroza.core.protocol.message.PpgSetParameters
import vet.inpulse.miroza.core.protocol.message.PpgStartCalibration
import vet.inpulse.miroza.core.util.convertPpgRawVoltageToCurrent
import vet.inpulse.miroza.core.util.detectGap
import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl

/**
 * Implementation of [PpgModule].
 */
class NewPpgModuleImpl(
    internal val interactor: Interactor,
    override val ppgCalibrationControlMode: PpgCalibrationControlMode,
    internal val clock: Clock = Clock.System
) : PpgModule {

    companion object {
        private const val TAG = "MonitorV2PpgModule"
    }

    /**
     * The 1000-slot extra buffer lets bursts of samples pass without suspending the converter
     * while a slow subscriber catches up.
     */
    internal val _ppgStream: MutableSharedFlow<PpgData> = MutableSharedFlow(
        extraBufferCapacity = 1_000
    )
    /**
     * Starts at 0 and is set to the nominal rate on each start, before the estimator has enough
     * samples.
     */
    override val ppgSamplingRate = MutableStateFlow(0.0f)
    override val ppgLostSamples = MutableStateFlow(0)

    /**
     * Parent job of the current conversion run, or null when stopped.
     */
    private var acquisitionJob: Job? = null


    /**
     * Exposes the buffer as a read-only Flow. With no replay, subscribers receive only samples
     * emitted after they subscribe.
     */
    override fun ppgStream(): Flow<PpgData> = _ppgStream

    @OptIn(ExperimentalTime::class)
    fun startConvertingSamples(scope: CoroutineScope, config: ModuleConfig.Ppg) {
        // Cancelling first keeps at most one pipeline writing to the shared stream and rate state.
        acquisitionJob?.cancel()
        // The job is a child of the scope's job, so cancelling the scope also stops it. Cancelling
        // this job leaves the caller's scope running.
        val job = Job(scope.coroutineContext[Job])
        acquisitionJob = job
        // use nominal sampling rate as initial value for sampling rate estimation
        val nominalSamplingRate = config.samplingRate.nominal
        // For a nominal 100 Hz the estimator needs (100 * 10).toInt() = 1000 samples, which is
        // about ten seconds of data.
        val samplingRateEstimator = SamplingRateEstimatorImpl(minimumSampleSize = (nominalSamplingRate * 10).toInt())
        ppgSamplingRate.value = nominalSamplingRate
        scope.launch(job) {
            // Conversion child. At a nominal 250 Hz the initial period is 1000 / 250 = 4.0 ms per
            // sample.
            launch {
                // Use the nominal sampling rate of this module to timestamp the converted ppg data
                val initialSamplePeriodMillis = 1000 / nominalSamplingRate.toDouble()
                // Initially the latest sample id is not known.
                val referenceSampleIdWithTimestamp = Ref.ObjectRef<SampleIdWithTimestamp>().apply {
                    // Sample id -1 marks that no sample has been seen yet. The mutable holder lets
                    // the collector replace this reference.
                    element = SampleIdWithTimestamp(-1, clock.now().toEpochMilliseconds())
                }
                // Only PPG data messages from the epoch current at start onwards.
                ConvertingSamplesMapFlow(
                    PpgDataMappedFlow(
                        EpochFilteredFlow(
                            interactor.engine.incomingMessageStream
                                .whileStopNotSignaled(interactor.engine.onStopSignal),
                            interactor.engine.currentEpoch,
                        )
                    )
                ).collect(
                    PpgSampleCollector<Unit>(
                        samplingRateEstimator,
                        referenceSampleIdWithTimestamp,
                        this@NewPpgModuleImpl,
                        initialSamplePeriodMillis,
                    )
                )
            }
            // Second child, given the same estimator the collector feeds.
            launch {
                SamplingRateWatcher(samplingRateEstimator, this@NewPpgModuleImpl).watch()
            }
            // Launched in the run's own scope, so the gap monitor is cancelled together with the
            // other children.
            startMonitoringLostSamples(this)
        }
    }

    fun stopConvertingData() {
        // Clearing the field makes a later stop call a no-op.
        acquisitionJob?.cancel()
        acquisitionJob = null
    }

    /**
     * In FULL_DEVICE mode nothing is sent and the result is success(false). In the other two
     * modes, invalid parameters fail without sending any command.
     */
    override suspend fun calibratePpg(ppgCalibrationParameters: PpgCalibrationParameters): Result<Boolean> =
        when (ppgCalibrationControlMode) {
            PpgCalibrationControlMode.FULL_DEVICE -> Result.success(false)
            PpgCalibrationControlMode.MIXED,
            PpgCalibrationControlMode.FULL_CLIENT -> {
                if (ppgCalibrationParameters.valid()) {
                    val command = PpgStartCalibration(ppgCalibrationParameters)
                    interactor.sendAndCheckAckOrNack(command)
                } else {
                    Result.failure(IllegalArgumentException("Value in $ppgCalibrationParameters is out of valid bounds."))
                }
            }
        }

    /**
     * Out-of-range state yields a failure before any command is sent; otherwise the ack or nack
     * result is returned as is.
     */
    override suspend fun setPpgParameters(ppgState: PpgState): Result<Boolean> =
        if (ppgState.valid()) {
            val command = PpgSetParameters(ppgState)
            interactor.sendAndCheckAckOrNack(command)
        } else {
            Result.failure(IllegalArgumentException("Value in $ppgState is out of valid bounds."))
        }

    /**
     * The predicate admits only PpgParameters messages, so the cast in onSuccess always holds. Any
     * failure from the wait is passed through unchanged.
     */
    override suspend fun getPpgParameters(): Result<PpgState> {
        val command = PpgGetParameters
        return interactor.sendAndWaitForResponse(
            command,
            { it is PpgParameters },
            1,
            1000,
        ).fold(
            onSuccess = { Result.success((it.message as PpgParameters).params) },
            onFailure = { Result.failure(it) }
        )
    }

    /**
     * Same request pattern as getPpgParameters, matching only PpgDiagnosisMessage replies.
     */
    override suspend fun requestPpgDiagnosis(): Result<PpgDiagnosis> {
        val command = PpgGetDiagnosis
        return interactor.sendAndWaitForResponse(
            command,
            { it is PpgDiagnosisMessage },
            1,
            1000,
        ).fold(
            onSuccess = { Result.success((it.message as PpgDiagnosisMessage).diagnosis) },
            onFailure = { Result.failure(it) }
        )
    }

    /**
     * Converts the red channel from raw and light readings. A gain outside its valid range falls
     * back to 1 for g1 and 0 for g2, so a gainRed2 outside VALID_G2_RANGE is converted with g2 =
     * 0.
     */
    internal fun getConvertedRed(sample: PpgModuleSample) =
        convertPpgRawVoltageToCurrent(
            sample.redRaw,
            sample.redLightRaw,
            g1 = sample.calibrationInfo.gainRed1
                .validOrElse(PpgState.VALID_G1_RANGE, 1),
            g2 = sample.calibrationInfo.gainRed2
                .validOrElse(PpgState.VALID_G2_RANGE, 0)
        )

    /**
     * Infrared counterpart of getConvertedRed, with the same fallback gains.
     */
    internal fun getConvertedIr(sample: PpgModuleSample) =
        convertPpgRawVoltageToCurrent(
            sample.infraredRaw,
            sample.infraredLightRaw,
            g1 = sample.calibrationInfo.gainIR1
                .validOrElse(PpgState.VALID_G1_RANGE, 1),
            g2 = sample.calibrationInfo.gainIR2
                .validOrElse(PpgState.VALID_G2_RANGE, 0)
        )

    /**
     * Returns the receiver when the range contains it, else the fallback. With range 1..4 and
     * other 1, a value of 7 becomes 1.
     */
    private fun Int.validOrElse(range: ClosedRange<Int>, other: Int) =
        if (range.contains(this)) this
        else other

    /**
     * Gaps are detected in the sample ids of the converted output, so samples dropped before
     * emission show up as gaps.
     */
    private fun startMonitoringLostSamples(scope: CoroutineScope) {
        scope.launch {
            SampleIdFlow(ppgStream()).detectGap().collect(LostSamplesCollector(this@NewPpgModuleImpl))
        }
    }
}

package vet.inpulse.miroza.core.device.module.impl

import kotlin.math.roundToLong
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import vet.inpulse.miroza.core.device.data.NibpData
import vet.inpulse.miroza.core.device.data.converters.toMessage
import vet.inpulse.miroza.core.device.module.NibpModule
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.GetNibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.NibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.NibpEventMessage
import vet.inpulse.miroza.core.protocol.message.NibpModuleSample
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationPressure
import vet.inpulse.miroza.core.protocol.message.StartNibpCalibration
import vet.inpulse.miroza.core.protocol.message.StopNibp
import vet.inpulse.miroza.core.util.detectGap
import vet.inpulse.shared.models.NibpProcedureRequest

internal class NibpModuleImpl(
    private val interactor: Interactor,
    private val clock: Clock = Clock.System
) : NibpModule {
    internal val logger = mirozaLogModule.getLogger(this::class)
    /**
     * No replay, so late collectors see only new data. The extra buffer holds 6000 items, ten
     * seconds of samples at 600 Hz, before emit suspends.
     */
    private val _nibpStream = MutableSharedFlow<NibpData>(
        replay = 0, extraBufferCapacity = 10 * 10 * 60
    )
    override fun nibpStream(): SharedFlow<NibpData> = _nibpStream.asSharedFlow()

    /**
     * A small buffer lets the collectors in initialize emit cancellations without suspending while
     * subscribers are slow.
     */
    internal val _nibpCancelationStream = MutableSharedFlow<Unit>(
        replay = 0, extraBufferCapacity = 5
    )
    override fun nibpCancellationEventsFromDevice(): SharedFlow<Unit> = _nibpCancelationStream.asSharedFlow()

    override val nibpLostSamples = MutableStateFlow(0)

    /**
     * Requests a NIBP cycle procedure.
     *
     * @see [NibpProcedureRequest]
     *
     * @return true if device accepted the request and false otherwise,
     * or a failure if the request is out of the supported range.
     */
    override suspend fun requestNibpProcedure(nibpProcedureRequest: NibpProcedureRequest): Result<Boolean> {
        // Out-of-range requests are rejected locally and never reach the device; the failure
        // carries the request so the caller can see the bad value.
        return if (nibpProcedureRequest.valid()) {
            interactor.sendAndCheckAckOrNack(nibpProcedureRequest.toMessage())
        } else {
            Result.failure(IllegalArgumentException("Value in $nibpProcedureRequest is out of supported range."))
        }
    }

    internal suspend fun emitNibpSamples(
        firstSampleTimestamp: Long,
        packet: ModulePacket<NibpModuleSample>
    ) {
        // The offset is in samples since the first packet, so each packet's timestamps continue
        // the same timeline instead of restarting at packet arrival. At 600 Hz one sample is about
        // 1.667 ms, so a packet with sampleIdOfFirst 600 starts 1000 ms after
        // firstSampleTimestamp.
        val firstTimestamp = firstSampleTimestamp + NIBP_SAMPLING_PERIOD_MS * packet.sampleIdOfFirst
        packet.samples.forEachIndexed { i, sample ->
            val timestamp = (firstTimestamp + NIBP_SAMPLING_PERIOD_MS * i).roundToLong()
            // The id is the absolute sample index (sampleIdOfFirst + i), which the gap detector
            // below relies on to count lost samples.
            NibpData(packet.sampleIdOfFirst + i, sample.bloodPressure, sample.status, timestamp, sample.filter1, sample.filter2, sample.control).also {
                _nibpStream.emit(it)
            }
        }
    }

    /**
     * Sends a request to the device to stop a pressure reading sequence.
     *
     * @return true if device has accepted the request to stop.
     * */
    override suspend fun cancelNibpProcedure(): Result<Boolean> {
        return interactor.sendAndCheckAckOrNack(StopNibp)
    }

    /**
     * Sends a request to the device to enter the calibration mode.
     *
     * @return true if device has accepted the request to enter calibration.
     */
    override suspend fun startNibpCalibration(): Result<Boolean> {
        return interactor.sendAndCheckAckOrNack(StartNibpCalibration)
    }

    /**
     * Sends a request to the device to stop calibration mode and return to normal functioning.
     *
     * @return true if device has accepted the request to stop.
     */
    override suspend fun stopNibpCalibration(): Result<Boolean> {
        // Calibration is left with the same StopNibp message used to cancel a measurement.
        return interactor.sendAndCheckAckOrNack(StopNibp)
    }

    /**
     * Sets current NIBP calibration pressure value during the calibration procedure.
     *
     * @param pressure pressure to set as calibration
     * @return true if device has accepted the value set
     */
    override suspend fun setNibpCalibrationPressure(pressure: Short): Result<Boolean> {
        return interactor.sendAndCheckAckOrNack(SetNibpCalibrationPressure(pressure))
    }

    /**
     * Sets calibration gain to an arbitrary value.
     *
     * @param calibrationGain gain value to set.
     * @return true if device accepted the value.
     */
    override suspend fun setNibpCalibrationGain(calibrationGain: Float): Result<Boolean> {
        return interactor.sendAndCheckAckOrNack(SetNibpCalibrationParameters(calibrationGain))
    }

    /**
     * Gets calibration gain from a device if available.
     *
     * @return Result object with the requested calibration gain if available, or an exception if unavailable.
     */
    override suspend fun getNibpCalibrationGain(): Result<Float> {
        // Waits for one NibpCalibrationParameters reply with a 1000 ms limit; a timeout or other
        // failure passes through as the Result failure.
        return interactor.sendAndWaitForResponse(
            GetNibpCalibrationParameters,
            { it is NibpCalibrationParameters },
            1,
            1_000
        ).map { it.message as NibpCalibrationParameters }.map { it.calibrationGain }
    }

    /**
     * Starts four collectors in the given scope; each stops when the engine signals stop. NIBP
     * samples are taken only from the current epoch onwards.
     */
    override suspend fun initialize(
        scope: CoroutineScope
    ) {
        scope.launch {
            interactor.engine.incomingMessageStream
                .whileStopNotSignaled(interactor.engine.onStopSignal)
                .collect(NibpCancelCollector(this@NibpModuleImpl))
        }

        scope.launch {
            interactor.filter<NibpEventMessage>()
                .whileStopNotSignaled(interactor.engine.onStopSignal)
                .collect(NibpEventLogCollector(this@NibpModuleImpl))
        }

        scope.launch {
            /*
             * The timestamp of the first sample is taken lazily, when the first
             * NIBP packet arrives.
             */
            val firstSampleTimestamp = lazy { clock.now().toEpochMilliseconds() }
            NibpDataMessageFlow(
                NibpEpochFilterFlow(
                    interactor.engine.incomingMessageStream
                        .whileStopNotSignaled(interactor.engine.onStopSignal),
                    interactor.engine.currentEpoch,
                )
            ).collect(NibpSampleCollector(this@NibpModuleImpl, firstSampleTimestamp))
        }

        scope.launch {
            // Each reported gap size is added to the running lost-sample counter, which is never
            // reset here.
            NibpSampleIdFlow(nibpStream()).detectGap().collect(NibpLostSampleCollector(this@NibpModuleImpl))
        }
    }

    companion object {
        /**
         * All sample timestamps derive from this rate; changing it shifts every computed
         * timestamp.
         */
        const val NIBP_SAMPLING_RATE_HZ = 600.0
        val NIBP_SAMPLING_PERIOD_MS = 1000.0 / NIBP_SAMPLING_RATE_HZ
    }
}

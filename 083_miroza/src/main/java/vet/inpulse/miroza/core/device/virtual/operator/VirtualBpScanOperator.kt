/*
 * Simulates a non-invasive blood pressure device. processMessage replies to commands and
 * acknowledges every recognized one after handling it, and the first message of any kind also
 * starts periodic battery reports. StartNibp and StartNibpCalibration reset shared acquisition
 * state and schedule generatePacket, which steps a per-sample state machine and sends four samples
 * per packet. The handlers and the packet builder share the status, the pressure limits and the
 * current pressure, so each start command resets them before scheduling. Acquisition ends on
 * StopNibp or when the state machine reaches IDLE.
 */
package vet.inpulse.miroza.core.device.virtual.operator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.data.NibpStatus
import vet.inpulse.miroza.core.device.data.NibpStatus.*
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.protocol.CodecSpec
import vet.inpulse.miroza.core.protocol.Protocol
import vet.inpulse.miroza.core.protocol.message.Ack
import vet.inpulse.miroza.core.protocol.message.BatteryInfoMessage
import vet.inpulse.miroza.core.protocol.message.Connect
import vet.inpulse.miroza.core.protocol.message.GetInfo
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.MyInfo
import vet.inpulse.miroza.core.protocol.message.Nack
import vet.inpulse.miroza.core.protocol.message.NibpDataMessage
import vet.inpulse.miroza.core.protocol.message.NibpModuleSample
import vet.inpulse.miroza.core.protocol.message.Ping
import vet.inpulse.miroza.core.protocol.message.Pong
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationPressure
import vet.inpulse.miroza.core.protocol.message.StartNibp
import vet.inpulse.miroza.core.protocol.message.StartNibpCalibration
import vet.inpulse.miroza.core.protocol.message.StopNibp
import vet.inpulse.miroza.core.util.data_generator.DataGenerator
import vet.inpulse.miroza.core.util.data_generator.SinusoidalGenerator
import kotlin.time.DurationUnit

class VirtualBpScanOperator(
    protocol: Protocol,
    codecSpec: CodecSpec,
    private val nibpGenerator: DataGenerator = SinusoidalGenerator(600.0, 1.0, 1.0)
) : VirtualOperator(protocol, codecSpec) {

    /**
     * Pressure added per sample while inflating, and added or removed per sample while
     * calibrating.
     */
    private val inflateSlopeStep = 0.05f
    /**
     * Number of samples held in PEAK before deflation. The switch happens on the 101st sample
     * because the check is strictly greater.
     */
    private val peakSamples = 100

    private var currentSampleId = 0
    private var acquisitionFuture: Job? = null
    private var batteryInfoTask: Job? = null
    private val dataBuffer = FloatArray(1)

    private var status: NibpStatus = NibpStatus.NONE
    private var calibrationTargetPressure = 0.0f
    private var peakSamplesRun = 0
    private var currentPressure = 0.0f
    private var maxPressure = 0.0f
    private var minPressure = 0.0f
    /**
     * Pressure removed per sample in CONTROLLING, derived from the slope in StartNibp by
     * setupAcquisition.
     */
    private var slopeStep = 0.0f

    override fun processMessage(
        message: Message,
        eventLoop: CoroutineScope
    ) {
        // Battery reports start lazily on the first message of any kind; later messages never
        // reschedule them while they run, but after close() and a reopen they start again.
        if (batteryInfoTask?.isActive != true) {
            batteryInfoTask = eventLoop.scheduleAtFixedRate(generateBatteryInfo, 1, 5, DurationUnit.SECONDS)
        }
        when (message) {
            Connect -> Unit
            // Ping receives both a Pong and, after the when, an Ack.
            Ping -> sendMessage(Pong)
            is StartNibp -> {
                resetAcquisitionState(NibpStatus.INFLATING)
                setupAcquisition(message)
                // Starting again without StopNibp cancels the earlier job before scheduling a new
                // one.
                startAcquisition(eventLoop)
            }
            StopNibp -> stopAcquisition()
            StartNibpCalibration -> {
                resetAcquisitionState(NibpStatus.CALIBRATING)
                startAcquisition(eventLoop)
            }
            // acknowledged without effect
            is SetNibpCalibrationParameters -> Unit
            is SetNibpCalibrationPressure -> {
                calibrationTargetPressure = message.pressure.toFloat()
            }
            is GetInfo -> sendMessage(
                MyInfo(
                    protocolVersion = 1,
                    deviceTypeByte = DeviceType.BPSCAN.deviceTypeByte,
                    firmwareVersion = 0,
                    macAddress = RemoteAddress("00:11:22:33:44:55")
                )
            )
            else -> {
                // The early return keeps an unknown message from also receiving the Ack below.
                sendMessage(Nack(message.type))
                return
            }
        }
        sendMessage(Ack(message.type))
    }

    private val generatePacket = Runnable {
        List(4) {
            // Zeroed for each sample, so states that skip the generator report the bare
            // currentPressure.
            dataBuffer[0] = 0.0f
            when (status) {
                // A sample built in NONE switches the status to INFLATING and reports the
                // unchanged pressure.
                NONE -> status = INFLATING
                INFLATING -> {
                    nibpGenerator.generateData(dataBuffer, dataBuffer.size, 1)
                    currentPressure += inflateSlopeStep
                    // Example: with maxPressure 160 and 0.05 per sample, PEAK is reached after
                    // roughly 3200 samples, about 800 packets.
                    if (currentPressure > maxPressure) {
                        status = PEAK
                    }
                }
                PEAK -> {
                    nibpGenerator.generateData(dataBuffer, dataBuffer.size, 1)
                    peakSamplesRun++
                    if (peakSamplesRun > peakSamples) {
                        status = CONTROLLING
                    }
                }
                CONTROLLING -> {
                    nibpGenerator.generateData(dataBuffer, dataBuffer.size, 1)
                    // Example: with a slopeStep of 0.01, falling from 160 to a final cuff pressure
                    // of 40 takes about 12000 samples.
                    currentPressure -= slopeStep
                    if (currentPressure < minPressure) {
                        status = FINISHING
                    }
                }
                FINISHING -> {
                    status = IDLE
                }
                IDLE -> {
                    // This cancels the task's own job. The current call has no suspension point,
                    // so the remaining samples of this packet are still built with IDLE status and
                    // the packet is still sent.
                    stopAcquisition()
                }
                CALIBRATING -> {
                    // The pressure moves 0.05 toward the target on each sample, so once it arrives
                    // it alternates around the target by one step. The target is read on every
                    // sample, so SetNibpCalibrationPressure takes effect during a run.
                    if (currentPressure < calibrationTargetPressure) {
                        currentPressure += inflateSlopeStep
                    } else {
                        currentPressure -= inflateSlopeStep
                    }
                }
                ADJUSTING_CALIBRATION_OFFSET -> TODO()
                SETTING_PRESSURE -> TODO()
            }
            NibpModuleSample(currentPressure + dataBuffer[0], status)
        }.let {
            ModulePacket(currentSampleId, it)
        }.also {
            currentSampleId += it.samples.size
            sendMessage(NibpDataMessage(it))
        }
    }

    private val generateBatteryInfo = Runnable {
        sendMessage(
            BatteryInfoMessage(
                BatteryInfo.Normal(
                    120,
                    100,
                    null
                )
            )
        )
    }

    /**
     * currentSampleId and the pressure limits are not reset. Sample ids keep rising across runs,
     * and calibration keeps whatever limits the last StartNibp set.
     */
    private fun resetAcquisitionState(initialStatus: NibpStatus) {
        status = initialStatus
        peakSamplesRun = 0
        currentPressure = 0.0f
        nibpGenerator.reset()
    }

    private fun stopAcquisition() {
        acquisitionFuture?.cancel()
        acquisitionFuture = null
    }

    private fun startAcquisition(eventLoop: CoroutineScope) {
        acquisitionFuture?.cancel()
        // Called with 0 and 6666 microseconds. The cancel just before it means a restart replaces
        // the running job instead of adding a second one.
        acquisitionFuture = eventLoop.scheduleAtFixedRate(generatePacket, 0, 6666, DurationUnit.MICROSECONDS)
    }

    private fun setupAcquisition(newMessage: StartNibp) {
        maxPressure = newMessage.maxPressure.toFloat()
        // Example: a slope of 6 gives 6 / 600 = 0.01 per sample.
        slopeStep = newMessage.slope / 600.0f
        minPressure = newMessage.finalCuffPressure.toFloat()
    }
}

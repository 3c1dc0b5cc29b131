/*
 * Simulates a basic monitor that answers host protocol messages and streams synthetic ECG/PPG,
 * non-invasive blood pressure (NIBP), temperature and battery data. processMessage reacts to each
 * incoming message by sending replies or by starting and stopping repeating tasks on the supplied
 * CoroutineScope, and each task sends its messages through sendMessage. Each stream keeps its own
 * Job, and its start function cancels the previous Job first, so a repeated start leaves one timer
 * per stream. The NIBP task runs a state machine over shared fields (status, currentPressure,
 * peakSamplesRun) that StartNibp prepares in a fixed order: reset, then setup, then start. Nothing
 * here resets the sample and packet counters, so ids keep rising across stops and restarts.
 */
package vet.inpulse.miroza.core.device.virtual.operator

import kotlin.math.roundToInt
import kotlin.time.DurationUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.data.NibpStatus
import vet.inpulse.miroza.core.device.data.PpgSampleStatus
import vet.inpulse.miroza.core.device.data.PpgState
import vet.inpulse.miroza.core.device.module.hardware.Ads129xCalculator
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.protocol.CodecSpec
import vet.inpulse.miroza.core.protocol.MonitorBasicProtocol
import vet.inpulse.miroza.core.protocol.Protocol
import vet.inpulse.miroza.core.protocol.message.Ack
import vet.inpulse.miroza.core.protocol.message.BatteryInfoMessage
import vet.inpulse.miroza.core.protocol.message.Connect
import vet.inpulse.miroza.core.protocol.message.EcgPpgData
import vet.inpulse.miroza.core.protocol.message.GetInfo
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MessageType
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.MonitorEcgSample
import vet.inpulse.miroza.core.protocol.message.MonitorPpgSample
import vet.inpulse.miroza.core.protocol.message.MyInfo
import vet.inpulse.miroza.core.protocol.message.Nack
import vet.inpulse.miroza.core.protocol.message.NibpDataMessage
import vet.inpulse.miroza.core.protocol.message.NibpModuleSample
import vet.inpulse.miroza.core.protocol.message.Ping
import vet.inpulse.miroza.core.protocol.message.Pong
import vet.inpulse.miroza.core.protocol.message.SetEcgGain
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationPressure
import vet.inpulse.miroza.core.protocol.message.StartEcgPpg
import vet.inpulse.miroza.core.protocol.message.StartNibp
import vet.inpulse.miroza.core.protocol.message.StartNibpCalibration
import vet.inpulse.miroza.core.protocol.message.StartTemp
import vet.inpulse.miroza.core.protocol.message.StopAll
import vet.inpulse.miroza.core.protocol.message.StopNibp
import vet.inpulse.miroza.core.protocol.message.TempDataMessage
import vet.inpulse.miroza.core.protocol.message.TempModuleSample
import vet.inpulse.miroza.core.util.data_generator.DataGenerator
import vet.inpulse.miroza.core.util.data_generator.SinusoidalGenerator

/**
 * Default address that the operator reports in its MyInfo reply to GetInfo.
 */
internal val defaultRemoteAddress = RemoteAddress("80:4B:50:11:22:33")

/**
 * Each generator can be replaced to change the synthetic waveforms; by default all three are
 * sinusoidal.
 */
class VirtualInMonitorBasicOperator(
    protocol: Protocol = MonitorBasicProtocol(),
    codecSpec: CodecSpec = CodecSpec(1),
    private val ecgGenerator: DataGenerator = SinusoidalGenerator(
        500.0, 1.0, 1.0
    ),
    private val ppgGenerator: DataGenerator = SinusoidalGenerator(
        250.0, 1.0, 1.0
    ),
    private val nibpGenerator: DataGenerator = SinusoidalGenerator(
        600.0, 1.0, 1.0
    ),
    private val remoteAddress: RemoteAddress = defaultRemoteAddress
) : VirtualOperator(
    protocol = protocol, codecSpec = codecSpec
) {

    // Pressure change per sample while inflating and calibrating; with maxPressure 160, inflation
    // needs 3201 samples before currentPressure exceeds it.
    private val inflateSlopeStep = 0.05f
    // The PEAK check uses > after the increment, so the hold lasts 101 samples.
    private val peakSamples = 100

    // One-slot scratch buffer; it is zeroed before every sample, so states that skip the generator
    // add nothing to the reported pressure.
    private val nibpDataBuffer = FloatArray(1)
    private var currentNibpSampleId = 0
    private var status = NibpStatus.NONE
    private var calibrationTargetPressure = 0f

    private var peakSamplesRun = 0
    private var currentPressure = 0f
    private var maxPressure = 0f
    private var minPressure = 0f
    // Pressure dropped per sample while deflating, derived from the StartNibp slope.
    private var slopeStep = 0f

    private var nibpAcquisitionFuture: Job? = null

    // Leaves maxPressure, minPressure, slopeStep, calibrationTargetPressure and the sample id
    // untouched, so a calibration start keeps the values from the last StartNibp.
    private fun resetNibpAcquisitionState(initialStatus: NibpStatus) {
        status = initialStatus
        peakSamplesRun = 0
        currentPressure = 0f
        nibpGenerator.reset()
    }

    private fun stopNibpAcquisition() {
        nibpAcquisitionFuture?.cancel()
        nibpAcquisitionFuture = null
    }

    // Cancelling first means a restart replaces the running timer instead of adding a second one;
    // each run emits four samples, so a 6666 µs interval gives about 600 samples a second.
    private fun startNibpAcquisition(eventLoop: CoroutineScope) {
        stopNibpAcquisition()
        nibpAcquisitionFuture = eventLoop.scheduleAtFixedRate(
            generateNibpPacket, 0, 6666, DurationUnit.MICROSECONDS
        )
    }

    // The slope is divided by 600 to get a per-sample drop; slope 6 gives 0.01, so deflating from
    // 160 to 40 takes 12000 samples. A slope of 0 never brings the pressure below minPressure.
    private fun setupNibpAcquisition(newMessage: StartNibp) {
        maxPressure = newMessage.maxPressure.toFloat()
        slopeStep = newMessage.slope / 600f
        minPressure = newMessage.finalCuffPressure.toFloat()
    }

    // Simulated cuff cycle: inflate up to maxPressure, hold at the peak, deflate to minPressure, then stop.
    private val generateNibpPacket = Runnable {
        // Builds four samples per run; each sample reports the status after that sample's
        // transition, so the sample that crosses maxPressure already carries PEAK.
        List(4) {
            nibpDataBuffer[0] = 0f
            when (status) {
                NibpStatus.NONE -> {
                    status = NibpStatus.INFLATING
                }

                // Pressure rises linearly and the generator value is added on top when the sample
                // is built.
                NibpStatus.INFLATING -> {
                    nibpGenerator.generateData(nibpDataBuffer, 1, 1)
                    currentPressure += inflateSlopeStep
                    if (currentPressure > maxPressure) status = NibpStatus.PEAK
                }

                NibpStatus.PEAK -> {
                    nibpGenerator.generateData(nibpDataBuffer, 1, 1)
                    peakSamplesRun++
                    if (peakSamplesRun > peakSamples) status = NibpStatus.CONTROLLING
                }

                NibpStatus.CONTROLLING -> {
                    nibpGenerator.generateData(nibpDataBuffer, 1, 1)
                    currentPressure -= slopeStep
                    if (currentPressure < minPressure) status = NibpStatus.FINISHING
                }

                NibpStatus.FINISHING -> {
                    status = NibpStatus.IDLE
                }

                NibpStatus.IDLE -> {
                    stopNibpAcquisition()
                }

                // Ramps toward the target by 0.05 per sample without generator output; once it
                // reaches the target it alternates one step below and above, and it leaves this
                // state only when stopped or restarted.
                NibpStatus.CALIBRATING -> {
                    currentPressure += if (currentPressure < calibrationTargetPressure) {
                        inflateSlopeStep
                    } else {
                        -inflateSlopeStep
                    }
                }

                NibpStatus.ADJUSTING_CALIBRATION_OFFSET -> TODO()
                NibpStatus.SETTING_PRESSURE -> TODO()
            }

            // The reported pressure is the ramp value plus the generator output for this sample.
            NibpModuleSample(
                bloodPressure = currentPressure + nibpDataBuffer[0], status = status
            )
        }.let {
            // The counter advances by the sample count, so successive packets start at ids 0, 4, 8
            // and so on.
            ModulePacket(
                sampleIdOfFirst = currentNibpSampleId, samples = it
            ).also {
                currentNibpSampleId += it.samples.size
            }
        }.let {
            NibpDataMessage(it)
        }.also {
            sendMessage(it)
        }
    }

    // Shared scratch buffer: ECG fills three slots and PPG reuses the first two, and each
    // generator call fills it right before it is read.
    private val ecgPpgDataBuffer = FloatArray(3)
    // The host converts at gain 2 and sends no SetEcgGain, so samples start at that gain.
    private var adsCalculator = Ads129xCalculator(vRef = 2.4f, gain = 2)
    // Job of the running ECG/PPG timer, or null when none runs.
    private var ecgPpgAcquisitionTask: Job? = null
    // Post-incremented per packet, so the first packet id is 0.
    var currentEcgPacketId: Int = 0

    // Converts three generator values into ADC counts with the current gain, one per lead; leadOff
    // is always 0.
    private fun generateEcgSample() =
        IntArray(3).also {
            ecgGenerator.generateData(ecgPpgDataBuffer, 3, 1)
            it.forEachIndexed { index, _ ->
                it[index] = adsCalculator.voltageToAdc(ecgPpgDataBuffer[index])
            }
        }.let {
            MonitorEcgSample(
                leadOff = 0, lead1 = it[0], lead2 = it[1], lead3 = it[2]
            )
        }

    // Scales the two generator values by 1024 and rounds them, so 0.5 becomes 512 and -0.25
    // becomes -256; red and infrared light repeat the same two values.
    private fun generatePpgSample() = floatArrayOf(0f, 0f).also { array ->
        ppgGenerator.generateData(ecgPpgDataBuffer, 2, 1)
        array.forEachIndexed { index, _ ->
            array[index] = ecgPpgDataBuffer[index]
        }
    }.map { sample ->
        sample * 1024
    }.map { value ->
        value.roundToInt()
    }.let {
        MonitorPpgSample.V2(
            red = it[0],
            infraRed = it[1],
            redLight = it[0],
            infraRedLight = it[1],
            state = PpgState(1, 1, 1, 1, 1, 1, 1, PpgSampleStatus.NORMAL)
        )
    }

    // Each packet carries two ECG samples and one PPG sample, so a 4 ms interval gives about 500
    // ECG and 250 PPG samples a second.
    private val generateEcgPpgPacket = Runnable {
        val msg = EcgPpgData(
            ecgSample1 = generateEcgSample(),
            ecgSample2 = generateEcgSample(),
            ppgSample = generatePpgSample(),
            packetId = currentEcgPacketId++
        )

        sendMessage(msg)
    }

    // Cancels any running ECG/PPG timer before scheduling a new one with 4 and 4 ms, so a repeated
    // StartEcgPpg leaves one timer.
    private fun startEcgPpgAcquisition(eventLoop: CoroutineScope) {
        stopEcgPpgAcquisition()
        ecgPpgAcquisitionTask =
            eventLoop.scheduleAtFixedRate(generateEcgPpgPacket, 4, 4, DurationUnit.MILLISECONDS)
    }

    private fun stopEcgPpgAcquisition() {
        ecgPpgAcquisitionTask?.cancel()
        ecgPpgAcquisitionTask = null
    }

    private var tempDataTask: Job? = null
    // Post-incremented once per packet, since each temperature packet holds a single sample.
    private var currentTempSampleId = 0

    // Cancels any earlier temperature timer before scheduling one with 1 and 1 s.
    private fun startTempAcquisition(eventLoop: CoroutineScope) {
        stopTempAcquisition()
        tempDataTask =
            eventLoop.scheduleAtFixedRate(generateTempPacket, 1, 1, DurationUnit.SECONDS)
    }

    private fun stopTempAcquisition() {
        tempDataTask?.cancel()
        tempDataTask = null
    }

    // Sends constant raw readings of 1024 for both channels.
    private val generateTempPacket = Runnable {
        ModulePacket(
            sampleIdOfFirst = currentTempSampleId++, samples = listOf(
                TempModuleSample(
                    rawTemp1 = 1024, rawTemp2 = 1024
                )
            )
        ).let {
            TempDataMessage(it)
        }.also { message ->
            sendMessage(message)
        }
    }

    // Job of the battery timer; StopAll leaves it running.
    private var batteryInfoTask: Job? = null

    private fun startBatteryInfoPooling(eventLoop: CoroutineScope) {
        // The guard keeps repeated Connect messages from starting a second battery timer. StopAll
        // does not cancel this timer; close() does, so it is started again after a reopen.
        if(batteryInfoTask?.isActive != true) {
            batteryInfoTask =
            eventLoop.scheduleAtFixedRate(
                generateBatteryInfo, 1, 5, DurationUnit.SECONDS
            )
        }
    }

    // Sends a fixed normal battery state: 120 minutes, charge 100, no temperature.
    private val generateBatteryInfo = Runnable {
        BatteryInfoMessage(
            BatteryInfo.Normal(
                durationInMinutes = 120,
                charge = 100,
                tempKelvinTimes10 = null
            )
        ).let {
            sendMessage(it)
        }
    }

    // Every handled message is acknowledged at the end; unknown messages only get a Nack.
    override fun processMessage(message: Message, eventLoop: CoroutineScope) {
        // Ping and GetInfo get their reply first and then the common Ack at the end.
        when (message) {
            Ping -> {
                sendMessage(Pong)
            }

            GetInfo -> {
                sendMessage(
                    message = MyInfo(
                        protocolVersion = 0x3,
                        deviceTypeByte = DeviceType.INMONITOR_BASIC.deviceTypeByte,
                        firmwareVersion = 6,
                        macAddress = remoteAddress
                    )
                )
            }

            is StartNibp -> {
                // Reset must come before setup and start, so the new cycle begins at pressure 0 in
                // INFLATING with a fresh generator.
                resetNibpAcquisitionState(NibpStatus.INFLATING)
                setupNibpAcquisition(message)
                startNibpAcquisition(eventLoop)
            }

            // Only cancels the timer; the state stays as it was until the next start resets it.
            StopNibp -> {
                stopNibpAcquisition()
            }

            // The battery timer and all counters are left as they are.
            StopAll -> {
                stopEcgPpgAcquisition()
                stopNibpAcquisition()
                stopTempAcquisition()
            }

            Connect -> {
                startBatteryInfoPooling(eventLoop)
                sendMessage(Ack(MessageType.Connect))
            }

            // Calibration skips setupNibpAcquisition and ramps toward calibrationTargetPressure,
            // which is 0 until a SetNibpCalibrationPressure arrives.
            StartNibpCalibration -> {
                resetNibpAcquisitionState(NibpStatus.CALIBRATING)
                startNibpAcquisition(eventLoop)
            }

            is SetEcgGain -> {
                // Replaces the calculator so the next ECG samples use the new gain; vRef stays
                // 2.4.
                adsCalculator = Ads129xCalculator(
                    vRef = 2.4f, gain = message.ecgGain.gainValue
                )
                sendMessage(Ack(message.type))
            }

            StartEcgPpg -> {
                startEcgPpgAcquisition(eventLoop)
                sendMessage(Ack(MessageType.StartEcgPpg))
            }

            is SetNibpCalibrationPressure -> {
                // Takes effect on the next calibrating sample, so the target can change while
                // calibration runs.
                calibrationTargetPressure = message.pressure.toFloat()
            }

            is SetNibpCalibrationParameters -> {}

            StartTemp -> {
                startTempAcquisition(eventLoop)
            }

            else -> {
                sendMessage(Nack(message.type))
                // Returning here skips the common Ack below.
                return
            }
        }
        sendMessage(Ack(message.type))
    }
}

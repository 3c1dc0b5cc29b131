/*
 * Simulates an ECG device on the protocol: processMessage answers each incoming message with a
 * fixed reply, and a repeating task streams generated ECG packets once acquisition is set up. The
 * handshake runs StartAcquisition, then this side sends PrepareSendEcg, then the peer's
 * ReadySendEcg starts the repeating generatePacket task, which StopAcquisition cancels.
 * generatePacket turns generator voltages into ADC codes through adsCalculator, which exists only
 * after SetEcgGain, so the gain must be set before ReadySendEcg or the first packet hits an
 * uninitialized lateinit property. currentSampleId is state shared across packets.
 */
package vet.inpulse.miroza.core.device.virtual.operator

import kotlin.time.DurationUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.miroza.core.device.module.hardware.Ads129xCalculator
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.protocol.CodecSpec
import vet.inpulse.miroza.core.protocol.Protocol
import vet.inpulse.miroza.core.protocol.message.Ack
import vet.inpulse.miroza.core.protocol.message.BatteryInfoMessage
import vet.inpulse.miroza.core.protocol.message.ConnectBt
import vet.inpulse.miroza.core.protocol.message.ConnectUsb
import vet.inpulse.miroza.core.protocol.message.Connected
import vet.inpulse.miroza.core.protocol.message.EcgDataMessage
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.GetBatteryInfo
import vet.inpulse.miroza.core.protocol.message.GetInfo
import vet.inpulse.miroza.core.protocol.message.GetLeadsOff
import vet.inpulse.miroza.core.protocol.message.LeadOffMessage
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.MyInfo
import vet.inpulse.miroza.core.protocol.message.Nack
import vet.inpulse.miroza.core.protocol.message.PrepareSendEcg
import vet.inpulse.miroza.core.protocol.message.ReadySendEcg
import vet.inpulse.miroza.core.protocol.message.SetEcgGain
import vet.inpulse.miroza.core.protocol.message.StartAcquisition
import vet.inpulse.miroza.core.protocol.message.StopAcquisition
import vet.inpulse.miroza.core.util.data_generator.DataGenerator
import vet.inpulse.miroza.core.util.data_generator.SinusoidalGenerator

class VirtualInCardioOperator(
    protocol: Protocol,
    codecSpec: CodecSpec,
    private val ecgGenerator: DataGenerator = SinusoidalGenerator(500.0, 1.0, 1.0),
) : VirtualOperator(protocol, codecSpec) {

    /**
     * Only the latest job is held. A second ReadySendEcg cancels the earlier schedule before
     * replacing it, so StopAcquisition stops the only running one.
     */
    private var acquisitionFuture: Job? = null
    /**
     * Scratch buffer reused for every sample; its size of 8 matches the 8-entry IntArray each
     * sample carries, and each generateData call overwrites it.
     */
    private val dataBuffer = FloatArray(8)
    private lateinit var adsCalculator: Ads129xCalculator
    /**
     * Id of the first sample in the next packet; it grows by 2 per packet and nothing shown resets
     * it, so a restarted acquisition keeps counting.
     */
    var currentSampleId: Int = 0

    override fun processMessage(
        message: Message,
        eventLoop: CoroutineScope,
    ) {
        when (message) {
            is PrepareSendEcg -> {
                sendMessage(ReadySendEcg)
            }

            is ReadySendEcg -> {
                sendMessage(Ack(message.type))
                acquisitionFuture?.cancel()
                acquisitionFuture = eventLoop.scheduleAtFixedRate(
                    generatePacket,
                    2,
                    4,
                    DurationUnit.MILLISECONDS)
            }

            is StartAcquisition -> {
                sendMessage(PrepareSendEcg)
            }

            is StopAcquisition -> {
                // The Ack is sent whether or not a task was running; the cancelled job stays
                // referenced until the next ReadySendEcg replaces it.
                acquisitionFuture?.cancel()
                sendMessage(Ack(message.type))
            }

            // Matched by equality rather than type, and always answered with the same fixed
            // battery values.
            GetBatteryInfo -> {
                sendMessage(
                    BatteryInfoMessage(
                        BatteryInfo.Normal(200, 95, null)
                    )
                )
            }

            is SetEcgGain -> {
                val gain = message.ecgGain
                // Replaces the calculator on every call; a running task reads the property on each
                // packet, so a new gain takes effect from the next packet.
                adsCalculator = Ads129xCalculator(2.4f, gain.gainValue)
                sendMessage(Ack(message.type))
            }

            is GetInfo -> {
                // Fixed identity reply, whatever state the simulator is in.
                sendMessage(
                    MyInfo(
                        1,
                        DeviceType.INCARDIO.deviceTypeByte,
                        6,
                        RemoteAddress("00:11:22:33:44:55"),
                    )
                )
            }

            is GetLeadsOff -> {
                sendMessage(
                    LeadOffMessage(EcgLeadOff.ALL_ON)
                )
            }

            is ConnectBt -> sendMessage(
                Connected()
            )

            is ConnectUsb -> sendMessage(
                Connected()
            )

            else -> {
                // Any message type not handled above is refused with a Nack that carries its type.
                sendMessage(Nack(message.type))
            }
        }
    }


    private val generatePacket = Runnable {
        // Each packet holds two samples, and each sample refills dataBuffer once; the lead-off
        // bytes stay zero.
        val samples = List(2) {
            val leadOff = ByteArray(3)
            val data = IntArray(8)
            ecgGenerator.generateData(dataBuffer, 8, 1)
            dataBuffer.forEachIndexed { i, value ->
                data[i] = adsCalculator.voltageToAdc(value)
            }
            EcgModuleSample(
                leadOff,
                data
            )
        }
        val packet = ModulePacket(
            sampleIdOfFirst = currentSampleId,
            samples = samples
        )
        // Advances by the number of samples sent: the first packet starts at 0, the second at 2
        // and the third at 4.
        currentSampleId += samples.size
        sendMessage(EcgDataMessage(packet))
    }
}

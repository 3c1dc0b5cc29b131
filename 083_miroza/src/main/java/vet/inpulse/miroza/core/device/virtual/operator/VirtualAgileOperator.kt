/*
 * Simulates an ECG acquisition device. processMessage answers each incoming command with a reply,
 * an Ack or a Nack, and ReadySendEcg launches a coroutine on the caller's event loop that streams
 * ECG packets until StopAcquisition cancels it. The message handlers and the packet builder share
 * mutable state: the gain-based calculator, the channel mask and a running sample id. Streaming
 * begins on ReadySendEcg, not on StartAcquisition, and SetEcgGain has to arrive before the first
 * packet is built.
 */
package vet.inpulse.miroza.core.device.virtual.operator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.miroza.core.device.module.hardware.Ads129xCalculator
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.protocol.CodecSpec
import vet.inpulse.miroza.core.protocol.Protocol
import vet.inpulse.miroza.core.protocol.message.Ack
import vet.inpulse.miroza.core.protocol.message.ConnectBt
import vet.inpulse.miroza.core.protocol.message.ConnectUsb
import vet.inpulse.miroza.core.protocol.message.Connected
import vet.inpulse.miroza.core.protocol.message.EcgDataMessage
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.GetInfo
import vet.inpulse.miroza.core.protocol.message.GetLeadsOff
import vet.inpulse.miroza.core.protocol.message.LeadOffMessage
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.MyInfo
import vet.inpulse.miroza.core.protocol.message.Nack
import vet.inpulse.miroza.core.protocol.message.PrepareSendEcg
import vet.inpulse.miroza.core.protocol.message.ReadySendEcg
import vet.inpulse.miroza.core.protocol.message.SetChannelsOn
import vet.inpulse.miroza.core.protocol.message.SetEcgGain
import vet.inpulse.miroza.core.protocol.message.StartAcquisition
import vet.inpulse.miroza.core.protocol.message.StopAcquisition
import vet.inpulse.miroza.core.util.data_generator.DataGenerator
import vet.inpulse.miroza.core.util.data_generator.SinusoidalGenerator
import kotlin.time.Duration.Companion.milliseconds

class VirtualAgileOperator(
    protocol: Protocol,
    codecSpec: CodecSpec,
    private val ecgGenerator: DataGenerator = SinusoidalGenerator(500.0, 1.0, 1.0)
) : VirtualOperator(protocol, codecSpec) {

    /**
     * Id of the first sample in the next packet. It advances by the sample count after each send,
     * so packets carry 0, 2, 4 and so on, and it is never reset when streaming restarts.
     */
    private var currentSampleId = 0
    private var acquisitionFuture: Job? = null
    /**
     * Scratch buffer refilled for every sample, with one value per channel at index 0 to 2.
     */
    private val dataBuffer = FloatArray(3)
    /**
     * The default 0b0110 enables channels 0 and 1 through bits 2 and 1, so channel 2 sends 0.
     */
    private var channelsOn: Byte = 0b0110
    /**
     * Assigned only by SetEcgGain. A packet built before that message throws, because the property
     * is still uninitialized.
     */
    private lateinit var adsCalculator: Ads129xCalculator

    override fun processMessage(
        message: Message,
        eventLoop: CoroutineScope
    ) = when (message) {
        is ReadySendEcg -> {
            sendMessage(Ack(message.type))
            // A second ReadySendEcg cancels the earlier job before replacing the reference, so
            // StopAcquisition stops the only running one.
            acquisitionFuture?.cancel()
            acquisitionFuture = eventLoop.launch {
                // There is a 2 ms wait before the first packet and then 4 ms between packets. With
                // two samples per packet this gives at most about 500 samples a second, since send
                // time adds to each wait.
                delay(2.milliseconds)
                while (isActive) {
                    generatePacket.run()
                    delay(4.milliseconds)
                }
            }
        }
        is StartAcquisition -> sendMessage(PrepareSendEcg)
        is StopAcquisition -> {
            // The reference is not cleared, and cancelling an already cancelled job again has no
            // effect.
            acquisitionFuture?.cancel()
            sendMessage(Ack(message.type))
        }
        is SetEcgGain -> {
            val ecgGain = message.ecgGain
            adsCalculator = Ads129xCalculator(2.4f, ecgGain.gainValue)
            sendMessage(Ack(message.type))
        }
        is SetChannelsOn -> {
            channelsOn = message.mask
            sendMessage(Ack(message.type))
        }
        is GetInfo -> sendMessage(
            MyInfo(
                protocolVersion = 1,
                deviceTypeByte = DeviceType.AGILE.deviceTypeByte,
                firmwareVersion = 0,
                macAddress = RemoteAddress("00:11:22:33:44:55")
            )
        )
        is GetLeadsOff -> sendMessage(LeadOffMessage(EcgLeadOff.ALL_ON))
        is ConnectBt,
        is ConnectUsb -> sendMessage(Connected())
        else -> sendMessage(Nack(message.type))
    }

    private val generatePacket = Runnable {
        // Each packet holds two samples, and each sample has three zeroed lead-off bytes and three
        // ADC values.
        List(2) {
            val leadOff = ByteArray(3)
            ecgGenerator.generateData(dataBuffer, dataBuffer.size, 1)
            val channels = IntArray(3) {
                // channel i is enabled by bit (2 - i) of channelsOn
                val channel = 0x04 shr it
                // Example with mask 0b0110: for i = 1 the channel is 0x02 and 0x02 and 0x06 is
                // 0x02, so the value is converted. For i = 2 the channel is 0x01, which and 0x06
                // gives 0, so the sample holds 0.
                if ((channel and channelsOn.toInt()) == channel) {
                    adsCalculator.voltageToAdc(dataBuffer[it])
                } else 0
            }
            EcgModuleSample(leadOff, channels)
        }.let {
            ModulePacket(currentSampleId, it)
        }.also {
            currentSampleId += it.samples.size
            sendMessage(EcgDataMessage(it))
        }
    }
}

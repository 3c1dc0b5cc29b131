/*
 * Simulates a capnography sensor: it answers a few Respironics requests carried inside CapnoData
 * messages and, after StartCO2DataMode, streams generated CO2 waveform packets. Each request
 * packet is checked in order, and every reply is wrapped in its own CapnoData and sent on the
 * shared output flow. One streaming job at a time is kept in capnoJob, and StopAll cancels it.
 */
package vet.inpulse.miroza.core.device.virtual.processors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.math.roundToLong
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import vet.inpulse.miroza.core.protocol.capno.AvailableCapabilities
import vet.inpulse.miroza.core.protocol.capno.CO2Unit
import vet.inpulse.miroza.core.protocol.capno.CO2Waveform
import vet.inpulse.miroza.core.protocol.capno.GetAvailableCapabilities
import vet.inpulse.miroza.core.protocol.capno.GetCurrentCapabilities
import vet.inpulse.miroza.core.protocol.capno.GetSensorSettings
import vet.inpulse.miroza.core.protocol.capno.RespironicsPacket
import vet.inpulse.miroza.core.protocol.capno.SensorCapabilityFlags
import vet.inpulse.miroza.core.protocol.capno.SensorSetting
import vet.inpulse.miroza.core.protocol.capno.StartCO2DataMode
import vet.inpulse.miroza.core.protocol.message.CapnoData
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.StopAll
import vet.inpulse.miroza.core.util.timeInterval
import vet.inpulse.miroza.core.util.data_generator.SampleGenerator

class CapnoMessageProcessor(
  capnoSampleGenerator: SampleGenerator<out RespironicsPacket>,
) : MessageProcessor
{
  // Cast generator to generate only RespironicsPacket
  @Suppress("UNCHECKED_CAST")
  private val capnoSampleGenerator = capnoSampleGenerator as SampleGenerator<RespironicsPacket>

  // With no replay, tryEmit only buffers when collectors exist; once 2048 messages are pending,
  // tryEmit fails and the message is lost.
  override val output = MutableSharedFlow<Message>(extraBufferCapacity = 2048)

  // Holds the running CO2 stream; it is null before the first start and after StopAll.
  private var capnoJob: Job? = null

  // A finished or cancelled job counts as inactive, so a later StartCO2DataMode can start a new
  // stream.
  private fun Job?.isNullOrInactive() = this == null || !this.isActive

  override fun processMessage(message: Message, scope: CoroutineScope)
  {
    if (message is CapnoData)
    {
      // Packets that match none of the branches below get no reply.
      for (packet in message.data)
      {
        when
        {
          packet == StartCO2DataMode ->
          {
            // A start while a stream is running is ignored, so a second stream never runs.
            if (capnoJob.isNullOrInactive())
            {
              // 1,000,000 / 100 = 10,000, so one waveform packet is due every 10,000 microseconds
              // (10 ms).
              val samplePeriodMicroseconds = ((1_000_000f / 100.0f).roundToLong()).toDuration(DurationUnit.MICROSECONDS)
              capnoJob = scope.timeInterval(interval = samplePeriodMicroseconds) {
                // Skip generated packets until a CO2 waveform comes up
                var nextSample = capnoSampleGenerator.nextSample()
                while (nextSample !is CO2Waveform)
                {
                  nextSample = capnoSampleGenerator.nextSample()
                }
                sendMsg(nextSample)
              }
            }
          }

          // This branch and the next give the same reply: mainstream CO2 is the only capability
          // listed.
          packet == GetAvailableCapabilities ->
          {
            sendMsg(AvailableCapabilities(listOf(SensorCapabilityFlags.CO2Mainstream)))
          }

          packet == GetCurrentCapabilities ->
          {
            sendMsg(AvailableCapabilities(listOf(SensorCapabilityFlags.CO2Mainstream)))
          }

          // Only a request for the current CO2 units is answered, and the reply is always mmHg.
          packet is GetSensorSettings && packet.settings is SensorSetting.GetCurrentCO2Units ->
          {
            val currentSettings = SensorSetting.CurrentCO2Units(CO2Unit.mmHg)
            sendMsg(GetSensorSettings(currentSettings))
          }
        }
      }
    } else if (message is StopAll)
    {
      capnoJob?.cancel()
      capnoJob = null
    }
  }

  private fun sendMsg(msg: RespironicsPacket)
  {
    // The result of tryEmit is ignored, so a reply is dropped silently when the buffer is full.
    output.tryEmit(CapnoData(listOf(msg)))
  }
}

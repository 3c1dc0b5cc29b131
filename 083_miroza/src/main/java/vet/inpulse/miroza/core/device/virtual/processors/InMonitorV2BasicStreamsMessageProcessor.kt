/*
 * Simulates the ECG, PPG and temperature streams of a monitor. Commands arrive through
 * processMessage. StartAcquisition launches one generator job per configured module, and
 * StopAcquisition or StopAll cancels those jobs. Each job is stored per module in basicStreamJobs.
 * Every data packet, Ack and Nack goes onto one shared output flow. PPG calibration, diagnosis and
 * parameter requests are refused with a Nack. ECG gain is acknowledged but changes nothing.
 */
package vet.inpulse.miroza.core.device.virtual.processors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import vet.inpulse.miroza.core.device.virtual.startPacketGeneratorInterval
import vet.inpulse.miroza.core.protocol.message.Ack
import vet.inpulse.miroza.core.protocol.message.DeviceStreamModule
import vet.inpulse.miroza.core.protocol.message.EcgDataMessage
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.ModuleConfig
import vet.inpulse.miroza.core.protocol.message.Nack
import vet.inpulse.miroza.core.protocol.message.PpgDataMessage
import vet.inpulse.miroza.core.protocol.message.PpgGetDiagnosis
import vet.inpulse.miroza.core.protocol.message.PpgGetParameters
import vet.inpulse.miroza.core.protocol.message.PpgModuleSample
import vet.inpulse.miroza.core.protocol.message.PpgSetParameters
import vet.inpulse.miroza.core.protocol.message.PpgStartCalibration
import vet.inpulse.miroza.core.protocol.message.SetEcgGain
import vet.inpulse.miroza.core.protocol.message.StartAcquisition
import vet.inpulse.miroza.core.protocol.message.StopAcquisition
import vet.inpulse.miroza.core.protocol.message.StopAll
import vet.inpulse.miroza.core.protocol.message.TempDataMessage
import vet.inpulse.miroza.core.protocol.message.TempModuleSample
import vet.inpulse.miroza.core.util.data_generator.SampleGenerator

class InMonitorV2BasicStreamsMessageProcessor(
  private val ecgSampleGenerator: SampleGenerator<EcgModuleSample>,
  private val ppgSampleGenerator: SampleGenerator<PpgModuleSample>,
  private val tempSampleGenerator: SampleGenerator<TempModuleSample>)
  : MessageProcessor
{

  companion object
  {
    private const val TAG = "InMonitorV2MessageProcessor"
  }

  override val output = MutableSharedFlow<Message>(
      extraBufferCapacity = 2048)

  // Filled with all three modules so that each lookup has a key. A null value means that module is
  // not streaming.
  private val basicStreamJobs = mutableMapOf<DeviceStreamModule, Job?>(
    DeviceStreamModule.ECG to null,
    DeviceStreamModule.PPG to null,
    DeviceStreamModule.TEMPERATURE to null
  )

  // Cancels the module's job, if any, and clears its slot so that the next StartAcquisition can
  // start it again.
  private fun cancelJob(module: DeviceStreamModule)
  {
    basicStreamJobs[module]?.cancel()
    basicStreamJobs[module] = null
  }

  private fun Job?.isNullOrInactive(): Boolean = this == null || !isActive


  private fun ack(message: Message)
  {
    // As with the data packets, the result of tryEmit is ignored, so an Ack or Nack is lost if the
    // buffer is full.
    output.tryEmit(Ack(message.type))
  }

  private fun nack(message: Message)
  {
    output.tryEmit(Nack(message.type))
  }

  // The opt-in covers the enum entries call used for StopAll.
  @OptIn(ExperimentalStdlibApi::class)
  override fun processMessage(message: Message, scope: CoroutineScope)
  {
    when (message)
    {

      is StartAcquisition ->
      {
        // The Ack follows even when some streams were already running and so were not restarted.
        startDefaultStreams(scope, message.moduleConfigs)
        ack(message)
      }

      is StopAcquisition  ->
      {
        // Only the listed modules stop; the others keep streaming.
        message.modules.forEach {
          when (it)
          {
            DeviceStreamModule.ECG         -> cancelJob(DeviceStreamModule.ECG)
            DeviceStreamModule.PPG         -> cancelJob(DeviceStreamModule.PPG)
            DeviceStreamModule.TEMPERATURE -> cancelJob(DeviceStreamModule.TEMPERATURE)
          }
        }
        ack(message)
      }

      is StopAll          ->
      {
        // Cancels all three streams, whatever StopAcquisition has stopped before.
        DeviceStreamModule.entries.forEach { cancelJob(it) }
        ack(message)
      }

      is SetEcgGain       -> ack(message)

      is PpgStartCalibration ->
      {
        nack(message)
      }

      // These two requests are matched by equality, not by type, unlike the other branches.
      PpgGetDiagnosis     -> nack(message)
      PpgGetParameters    -> nack(message)
      is PpgSetParameters ->
      {
        nack(message)
      }

      // Every other message is left to the other processors of the virtual device.
      else -> Unit
    }
  }

  // Each config starts only its own module. Modules without a config stay as they are, so a
  // partial list does not stop the others.
  private fun startDefaultStreams(scope: CoroutineScope, moduleConfigs: List<ModuleConfig>)
  {
    for (config in moduleConfigs)
    {
      when (config)
      {
        is ModuleConfig.Ecg         ->
        {
          // A module that is still streaming keeps its old job, so a new sampling rate takes
          // effect only after that module is stopped and started again.
          if (basicStreamJobs[DeviceStreamModule.ECG].isNullOrInactive())
          {
            // The new job takes the nominal sampling rate from the config and asks for 20 samples
            // per packet. Each ready packet becomes an EcgDataMessage.
            basicStreamJobs[DeviceStreamModule.ECG] = scope.startPacketGeneratorInterval(
                fs = config.samplingRate.nominal,
                numSamplesPerPacket = 20,
                dataGenerator = ecgSampleGenerator,
                onPacketReady = { output.tryEmit(EcgDataMessage(data = it)) }
            )
          }
        }

        is ModuleConfig.Ppg         ->
        {
          if (basicStreamJobs[DeviceStreamModule.PPG].isNullOrInactive())
          {
            basicStreamJobs[DeviceStreamModule.PPG] = scope.startPacketGeneratorInterval(
                fs = config.samplingRate.nominal,
                numSamplesPerPacket = 20,
                dataGenerator = ppgSampleGenerator,
                onPacketReady = { output.tryEmit(PpgDataMessage(data = it)) }
            )
          }
        }

        is ModuleConfig.Temperature ->
        {
          if (basicStreamJobs[DeviceStreamModule.TEMPERATURE].isNullOrInactive())
          {
            // Temperature asks for one sample per packet, where ECG and PPG ask for 20.
            basicStreamJobs[DeviceStreamModule.TEMPERATURE] = scope.startPacketGeneratorInterval(
                fs = config.samplingRate.nominal,
                numSamplesPerPacket = 1,
                dataGenerator = tempSampleGenerator,
                onPacketReady = { output.tryEmit(TempDataMessage(data = it)) }
            )
          }
        }
      }
    }
  }
}

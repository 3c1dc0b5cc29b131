/*
 * Turns raw ECG device packets into EcgData on a shared flow, choosing by ECG data type how leads
 * are reordered, how lead-off bytes are decoded and which ADS calculator scales samples.
 * startConvertingEcgData cancels any earlier acquisition, creates a child job of the caller's
 * scope and runs three coroutines under it. The first filters engine messages to the current epoch
 * and feeds packets to a sample collector that is given the module itself. The second copies the
 * estimator's rate into ecgSamplingRate, and the third adds sample-id gaps to ecgLostSamples.
 * stopConvertingData cancels that job, which ends all three.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlin.jvm.internal.Ref
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.miroza.core.device.module.EcgModule
import vet.inpulse.miroza.core.device.module.hardware.Ads1293Calculator
import vet.inpulse.miroza.core.device.module.impl.SampleIdWithTimestamp
import vet.inpulse.miroza.core.device.module.hardware.Ads129xCalculator
import vet.inpulse.miroza.core.device.module.hardware.AdsCalculator
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.EcgDataMessage
import vet.inpulse.miroza.core.protocol.message.EcgGain
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.miroza.core.protocol.message.ModuleConfig
import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl
import vet.inpulse.miroza.core.util.detectGap
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.EcgLeadData

class NewEcgModuleImpl(
    internal val interactor: Interactor,
    override val ecgDataType: EcgDataType,
    internal val clock: Clock = Clock.System,
) : EcgModule {
  internal val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

  internal val numChannels = ecgDataType.numChannels
  /**
   * With no replay, a subscriber only sees samples emitted after it subscribes, and up to 1000
   * items can be buffered beyond slow subscribers before emitters have to wait.
   */
  internal val _ecgStream = MutableSharedFlow<EcgData>(extraBufferCapacity = 1000)

  override val ecgSamplingRate = MutableStateFlow(0.0f)
  override val ecgLostSamples = MutableStateFlow(0)

  private var acquisitionJob: Job? = null

  /**
   * The builders reorder the caller's array in place rather than a copy, so the raw array is left
   * in display order afterwards.
   */
  internal val leadDataBuilder: ((FloatArray) -> EcgLeadData) =
      when (ecgDataType) {
        EcgDataType.BIPOLARS_WITH_PAD,
        EcgDataType.XYZ -> {
          { rawLeadData: FloatArray -> EcgLeadData(rawLeadData) }
        }
        EcgDataType.BIPOLARS_WITH_6_PRECORDIALS -> {
          { rawLeadData: FloatArray ->
            // Reorder the raw leads into display order
            rawLeadData.swap(1, 2)
            // The swaps only give the intended order in this sequence: [a0,a1,a2,…,a7] becomes
            // [a1,a2,a0,…] after the first two, then [a1,a2,a7,…,a0] after the third, so at least
            // 8 values are needed.
            rawLeadData.swap(0, 2)
            rawLeadData.swap(2, 7)
            EcgLeadData(rawLeadData)
          }
        }
        EcgDataType.BIPOLARS_WITH_1_PRECORDIAL -> {
          { rawLeadData: FloatArray ->
            // Reorder the raw leads into display order
            rawLeadData.swap(1, 2)
            // Gives [a1,a2,a0,…], so at least 3 values are needed.
            rawLeadData.swap(0, 2)
            EcgLeadData(rawLeadData)
          }
        }
      }

  /**
   * Each data type decodes lead-off bytes with its own EcgLeadOff factory, and the exhaustive when
   * makes a new enum value fail to compile until it is handled.
   */
  internal val leadOffBuilder: ((ByteArray) -> EcgLeadOff) =
      when (ecgDataType) {
        EcgDataType.BIPOLARS_WITH_PAD,
        EcgDataType.XYZ -> {
          { leadOffBytes: ByteArray -> EcgLeadOff.fromAds1293(leadOffBytes) }
        }
        EcgDataType.BIPOLARS_WITH_6_PRECORDIALS -> {
          { leadOffBytes: ByteArray -> EcgLeadOff.fromIncardioV3(leadOffBytes) }
        }
        EcgDataType.BIPOLARS_WITH_1_PRECORDIAL -> {
          { leadOffBytes: ByteArray -> EcgLeadOff.fromInMonitorX(leadOffBytes) }
        }
      }

  override fun ecgStream(): Flow<EcgData> = _ecgStream

  fun startConvertingEcgData(scope: CoroutineScope, config: ModuleConfig.Ecg) {
    acquisitionJob?.cancel()
    // As a child of the scope's job it is cancelled together with the scope, while cancelling it
    // alone leaves the scope running.
    val job = Job(scope.coroutineContext[Job])
    acquisitionJob = job

    val adsCalculator = createAdsCalculator(config.gain)

    val initialSamplingRate = getInitialSamplingFrequency(config)
    // The first argument is twice the nominal rate truncated to Int, for example 1000 for a
    // nominal 500.0f.
    val samplingRateEstimator =
        SamplingRateEstimatorImpl((initialSamplingRate * 2).toInt(), 0.1, 2.seconds)

    scope.launch(job) {
      launch {
        // For example, a nominal 500 Hz gives 2.0 ms.
        val initialSamplePeriodMillis = 1000.0 / initialSamplingRate
        // Shared with the collector, which replaces it with the first packet's reference.
        val referenceSampleIdWithTimestamp = Ref.ObjectRef<SampleIdWithTimestamp>().apply {
          // Starts at sample id -1 with the current wall-clock time until the collector replaces
          // it.
          element = SampleIdWithTimestamp(-1, clock.now().toEpochMilliseconds())
        }
        // Only ECG data from the current epoch onwards is converted
        EcgPacketFlow(
            EcgDataMessageFlow(
                EpochEcgFlow(
                    interactor.engine.incomingMessageStream
                        .whileStopNotSignaled(interactor.engine.onStopSignal),
                    interactor.engine.currentEpoch,
                )
            )
        ).collect(
            EcgSampleCollector(
                samplingRateEstimator,
                referenceSampleIdWithTimestamp,
                this@NewEcgModuleImpl,
                initialSamplePeriodMillis,
                adsCalculator,
                this,
            )
        )
      }
      launch {
        samplingRateEstimator.estimatedSamplingRate.collect(EstimatedSamplingRateCollector(this@NewEcgModuleImpl))
      }
      // Runs under the same job, so stopping acquisition also stops the gap monitoring.
      startMonitoringLostSamples(this)
    }
  }

  fun stopConvertingData() {
    // Clearing the field means a later start or stop finds no job to cancel.
    acquisitionJob?.cancel()
    acquisitionJob = null
  }

  private fun createAdsCalculator(gain: EcgGain): AdsCalculator {
    return when (ecgDataType) {
      EcgDataType.BIPOLARS_WITH_PAD,
      EcgDataType.XYZ -> Ads1293Calculator(2.4f, 1)
      // ADS129x uses the configured ECG gain
      EcgDataType.BIPOLARS_WITH_6_PRECORDIALS,
      EcgDataType.BIPOLARS_WITH_1_PRECORDIAL -> Ads129xCalculator(2.4f, gain.gainValue)
    }
  }

  private fun getInitialSamplingFrequency(config: ModuleConfig.Ecg): Float =
      when (ecgDataType) {
        // Fixed 533 Hz for the pad configuration
        EcgDataType.BIPOLARS_WITH_PAD -> EcgSamplingRate.Hz533.nominal
        // Otherwise the configured sampling rate
        EcgDataType.BIPOLARS_WITH_6_PRECORDIALS,
        EcgDataType.BIPOLARS_WITH_1_PRECORDIAL,
        EcgDataType.XYZ -> config.samplingRate.nominal
      }

  private fun FloatArray.swap(indexA: Int, indexB: Int) {
    val temp = this[indexA]
    this[indexA] = this[indexB]
    this[indexB] = temp
  }

  private fun startMonitoringLostSamples(scope: CoroutineScope) {
    scope.launch {
      // Watches the module's own output stream, so only gaps in emitted sample ids are counted,
      // and the total is only ever increased here and never reset.
      ecgStream().map { it.sampleId }.detectGap().collect { gap ->
        ecgLostSamples.value += gap.numSamplesLost
      }
    }
  }
}

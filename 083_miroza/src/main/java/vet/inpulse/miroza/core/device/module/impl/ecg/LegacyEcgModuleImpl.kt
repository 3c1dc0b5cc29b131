/*
 * Runs ECG acquisition over an Interactor. startAcquisition launches worker coroutines under a
 * child Job, sets the gain, sends StartAcquisition, waits for PrepareSendEcg and then sends
 * ReadySendEcg. One worker turns incoming EcgDataMessage packets into EcgData on _ecgStream,
 * feeding a sampling-rate estimator whose output is collected separately. Another polls lead-off
 * status every second into _leadOff, which is stamped onto each sample as it is created. A third
 * runs _ecgStream through a gap detector for lost-sample tracking. stopAcquisition cancels
 * acquisitionJob, which all these workers share, and then sends StopAcquisition.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlin.math.roundToLong
import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.miroza.core.device.module.EcgModule
import vet.inpulse.miroza.core.device.module.hardware.Ads129xCalculator
import vet.inpulse.miroza.core.device.module.hardware.AdsCalculator
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.EcgDataMessage
import vet.inpulse.miroza.core.protocol.message.EcgGain
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.miroza.core.protocol.message.GetLeadsOff
import vet.inpulse.miroza.core.protocol.message.LeadOffMessage
import vet.inpulse.miroza.core.protocol.message.PrepareSendEcg
import vet.inpulse.miroza.core.protocol.message.ReadySendEcg
import vet.inpulse.miroza.core.protocol.message.SetEcgGain
import vet.inpulse.miroza.core.protocol.message.StartAcquisition
import vet.inpulse.miroza.core.protocol.message.StopAcquisition
import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl
import vet.inpulse.miroza.core.util.detectGap
import vet.inpulse.shared.models.EcgLeadData
import vet.inpulse.shared.utils.isSuccessAndTrue

class LegacyEcgModuleImpl(
    private val interactor: Interactor,
    override val ecgDataType: EcgDataType,
    private val clock: Clock = Clock.System,
) : EcgModule {
    private val logger = mirozaLogModule.getLogger(this::class)
    internal val numChannels = ecgDataType.numChannels

    /**
     * With replay 0 and a buffer of four times the nominal rate, a slow subscriber can lag about
     * four seconds of samples before emit suspends; samples emitted while nobody is subscribed are
     * not kept.
     */
    internal val _ecgStream = MutableSharedFlow<EcgData>(
        replay = 0,
        extraBufferCapacity = defaultSamplingRate.nominal.toInt() * 4
    )

    override fun ecgStream(): Flow<EcgData> = _ecgStream

    private var acquisitionJob: Job? = null

    override val ecgSamplingRate = MutableStateFlow(0f)
    override val ecgLostSamples = MutableStateFlow(0)

    /**
     * Stays ALL_OFF until the first successful lead-off poll, so early samples carry that value.
     */
    private val _leadOff = MutableStateFlow(EcgLeadOff.ALL_OFF)

    companion object {
        private val defaultSamplingRate = EcgSamplingRate.Hz500
        private val defaultEcgGain = EcgGain.Gain2
    }

    internal fun createEcgData(
        referenceTimestamp: Long,
        sampleId: Int,
        rawLeadData: FloatArray
    ): EcgData {
        // Timestamps come from sampleId rather than arrival time, so samples are evenly spaced: at
        // a nominal rate of 500, sampleId 250 lands 500 ms after the reference.
        val timestamp =
            referenceTimestamp + (1000.0 / defaultSamplingRate.nominal * sampleId).roundToLong()
        return EcgData(
            sampleId,
            EcgLeadData(rawLeadData),
            _leadOff.value,
            timestamp
        )
    }

    /**
     * The job is cancelled before the device is told to stop, and the ack result is not checked.
     */
    suspend fun stopAcquisition() {
        acquisitionJob?.cancel()
        acquisitionJob = null
        val stopAcquisitionCommand = StopAcquisition(emptyList())
        interactor.sendAndCheckAckOrNack(
            stopAcquisitionCommand
        )
    }

    private suspend fun setGain(): Boolean {
        return interactor.sendAndCheckAckOrNack(
            SetEcgGain(defaultEcgGain)
        ).isSuccessAndTrue()
    }

    suspend fun startAcquisition(scope: CoroutineScope) {
        acquisitionJob?.cancel()
        // Parenting to the scope's Job means cancelling the scope also stops the workers, while
        // cancelling acquisitionJob leaves the scope running.
        acquisitionJob = Job(scope.coroutineContext[Job])
        // Workers start before the start command is sent, so they can be collecting by the time
        // ECG packets arrive.
        scope.launch(acquisitionJob!!) {
            startConvertingEcgData(this)
            startTrackingLeadOff(this)
            startMonitoringLostSamples(this)
        }

        if (!setGain()) {
            logger.d { "failed to set gain during startAcquisition. Trying to stopAcquisition and retry" }
            // On failure, acquisition is stopped and the gain is retried once; the second failure
            // throws. stopAcquisition also cancels the workers just launched, so they are launched
            // again once the retried gain succeeds.
            stopAcquisition()
            if (!setGain()) {
                throw IllegalArgumentException("Failed to set gain to $defaultEcgGain")
            }
            // stopAcquisition has already cancelled the previous job and cleared the field, so a
            // fresh one is needed here.
            acquisitionJob = Job(scope.coroutineContext[Job])
            scope.launch(acquisitionJob!!) {
                startConvertingEcgData(this)
                startTrackingLeadOff(this)
                startMonitoringLostSamples(this)
            }
        }

        // getOrThrow rethrows any failure, so ReadySendEcg is sent only after a PrepareSendEcg
        // reply has been received.
        interactor.sendAndWaitForResponse(
            StartAcquisition(emptyList()),
            { it is PrepareSendEcg },
            1,
            1000
        ).map { it.message as PrepareSendEcg }.getOrThrow()

        // TODO Handle error/retry when nack
        interactor.sendAndCheckAckOrNack(
            ReadySendEcg,
            2,
            2000
        )
    }

    /**
     * The first poll happens one second after launch. A failed or unmatched reply yields null, and
     * the last known value is kept.
     */
    private fun startTrackingLeadOff(scope: CoroutineScope) {
        scope.launch {
            while (isActive) {
                delay(1000)
                val leadsOff = interactor.sendAndWaitForResponse(
                    GetLeadsOff,
                    { it is LeadOffMessage },
                    1,
                    1000
                ).map { it.message as LeadOffMessage }.getOrNull()
                leadsOff?.let { _leadOff.value = it.leadOff }
            }
        }
    }

    private fun startConvertingEcgData(scope: CoroutineScope) {
        val initialSamplingRate = defaultSamplingRate.nominal
        // The estimator is built from ten times the nominal rate.
        val samplingRateEstimator =
            SamplingRateEstimatorImpl((initialSamplingRate * 10).toInt())

        scope.launch {
            // Must use the same gain that setGain sends, so raw counts convert consistently with
            // the device setting.
            val adsCalculator = createAdsCalculator()
            // Fixed when the first sample arrives
            val referenceTimestamp = lazy { clock.now().toEpochMilliseconds() }
            // Read once at launch, so messages tagged with a later engine epoch are ignored until
            // acquisition is restarted.
            val epoch = interactor.engine.currentEpoch
            interactor.engine.incomingMessageStream
                .whileStopNotSignaled(interactor.engine.onStopSignal)
                // Only ECG data messages of the epoch current at start are converted
                .filter { it.epoch == epoch && it.message is EcgDataMessage }
                .map { it.message as EcgDataMessage }
                .let { LegacyEcgModuleImplStartConvertingEcgDataMap(it) }
                .collect(EcgPacketConverter(samplingRateEstimator, this@LegacyEcgModuleImpl, adsCalculator, referenceTimestamp))
        }

        // Collected in its own coroutine so that estimates are consumed apart from packet
        // conversion.
        scope.launch {
            samplingRateEstimator.estimatedSamplingRate.collect(LegacyEcgModuleImplStartConvertingEcgDataEstimateCollector(this@LegacyEcgModuleImpl))
        }
    }

    /**
     * The gain value comes from defaultEcgGain, the same value written to the device by setGain.
     */
    private fun createAdsCalculator(): AdsCalculator =
        Ads129xCalculator(2.4f, defaultEcgGain.gainValue)

    private fun startMonitoringLostSamples(scope: CoroutineScope) {

        scope.launch {
            // Because _ecgStream has no replay, gap detection sees only samples emitted after this
            // collector subscribes.
            LegacyEcgModuleImplStartMonitoringLostSamplesMap(ecgStream()).detectGap()
                .collect(LegacyEcgModuleImplStartMonitoringLostSamplesCollector(this@LegacyEcgModuleImpl))
        }
    }
}

/*
 * Turns the device's raw ECG stream into filtered lead data, beat events, a smoothed lead-off
 * state, sample-gap events and a sampling rate, all as flows run in the given scope. The init
 * block builds one eagerly shared pipeline: buffer, per-channel filter, peak detector. Separate
 * coroutines fan its output out to the filtered, peak and beep streams, and optionally to the rate
 * estimator. Lead-off smoothing and gap detection collect the device stream directly. isPadsActive
 * chooses both the detector lead and which channels count as lead-off; changeUtilityFrequency
 * raises a flag that the filter stage consumes on its next sample.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vet.inpulse.core.acquisition.acquisitionLogModule
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.utils.coroutines.downSampling
import vet.inpulse.core.acquisition.utils.coroutines.reduceBatched
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.miroza.core.device.data.EcgChannel
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.miroza.core.device.module.EcgModule
import vet.inpulse.miroza.core.device.module.EcgTouchingPadsModule
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.miroza.core.util.AcquisitionSampleGap
import vet.inpulse.miroza.core.util.detectGap
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.EcgLeadData

class EcgAcquisitionControllerModuleImpl(
    private val scope: CoroutineScope,
    private val device: EcgModule,
    species: KnownSpecies,
    useSamplingRateEstimator: Boolean,
    override val nominalSamplingRate: EcgSamplingRate,
    private val noPeakDetectedTimeout: Duration = 5.seconds,
) : EcgAcquisitionControllerModule {

    internal val logger: LoggerInterface = acquisitionLogModule.getLogger(this::class)

    /**
     * Read only when an EcgFilter is built, so a new value takes effect at the next sample after
     * the flag below is raised.
     */
    internal var utilityFrequency = UtilityFrequency.UNKNOWN

    // Follows the device's rate, or the estimate from the sample timestamps when the estimator is
    // used; the nominal rate until either is known.
    override val samplingRate = MutableStateFlow(device.ecgSamplingRate.value ?: nominalSamplingRate.nominal)
    /**
     * Raised by changeUtilityFrequency and cleared by compareAndSet in the filter stage, so each
     * change rebuilds the filter exactly once.
     */
    internal val utilityFrequencyConfigRequired: AtomicBoolean = atomic(false)

    override val ecgDataType: EcgDataType = device.ecgDataType
    override val rawDataStream: Flow<EcgData> = device.ecgStream()

    /**
     * Holds four seconds of samples at the rate known at construction, e.g. 500 Hz gives 2000
     * slots; once full, emit suspends the fan-out coroutine until subscribers catch up.
     */
    override val filteredDataStream = MutableSharedFlow<EcgLeadData>(
        extraBufferCapacity = samplingRate.value.toInt() * 4,
    )

    /**
     * Stays ALL_OFF until the first downsampled batch has been reduced.
     */
    override val ecgLeadOffStream: MutableStateFlow<EcgLeadOff> = MutableStateFlow(EcgLeadOff.ALL_OFF)

    /**
     * No buffer, so each emit suspends until every current subscriber has taken the gap.
     */
    override val ecgGapDetected = MutableSharedFlow<AcquisitionSampleGap>()
    override val rawPeakDetectionStream: MutableSharedFlow<Long> = MutableSharedFlow(
        extraBufferCapacity = 50, // lets a slower collector read buffered peaks in bulk
    )

    override val lostSamples = device.ecgLostSamples
    override val isPadsActive = MutableStateFlow(false)
    /**
     * Returns the device's own result and mirrors the new state only when the device answers true;
     * a device without pads gets success(false) and nothing changes.
     */
    override suspend fun setPadsActive(active: Boolean): Result<Boolean> {
        return if (device is EcgTouchingPadsModule) {
            withContext(scope.coroutineContext) {
                val result = device.setPadsActive(active)
                if (result.getOrNull() == true) {
                    this@EcgAcquisitionControllerModuleImpl.isPadsActive.value = active
                }
                result
            }
        } else {
            logger.d { "setPadsActive cannot be used when device does not have pads" }
            Result.success(false)
        }
    }

    /**
     * Unbuffered, so a slow beep subscriber delays the same loop that feeds filteredDataStream.
     */
    internal val _ecgBeepStream = MutableSharedFlow<Unit>()
    internal val ecgBeepStream: SharedFlow<Unit> = _ecgBeepStream.asSharedFlow()

    init {
        // The detector reads lead index 2 when pads are active and lead index 1 otherwise.
        fun Boolean.toDetectorLeadIndex(): Int {
            return if (this) 2 else 1
        }

        // Atomic because the collector below writes it while the detection stage reads it on each
        // sample.
        val detectorLeadIndex = atomic(isPadsActive.value.toDetectorLeadIndex())
        scope.launch {
            isPadsActive
                .map { it.toDetectorLeadIndex() }
                .collect { detectorLeadIndex.value = it }
        }

        // Filter and detector thresholds use the nominal rate, not the measured one, and are fixed
        // for the life of the pipeline.
        val fs = nominalSamplingRate.nominal

        val dataStream = device.ecgStream()

        // Eager sharing starts collection at once, even with no subscribers, so detector state
        // stays continuous and the estimator and fan-out share one upstream.
        val processedDataFlow = dataStream
            .buffer()
            .filterEcgData(
                numChannels = device.ecgDataType.numChannels,
                fs = fs,
            )
            .detectPeaks(
                species = species,
                fs = fs,
                detectorLeadIndex = detectorLeadIndex,
            )
            .shareIn(scope, SharingStarted.Eagerly)

        scope.launch {
            // When the estimator is disabled the rate reported by the device is followed instead.
            if (useSamplingRateEstimator) {
                val srEstimator = SamplingRateEstimator(
                    samplingRate,
                    nominalSamplingRate = fs,
                )
                // The estimator sees the timestamp of every processed sample.
                processedDataFlow.collect { data ->
                    srEstimator.reportSample(data.timestamp)
                }
            } else {
                // Null rates are skipped, so the last known rate is kept.
                device.ecgSamplingRate.collect { rate -> if (rate != null) samplingRate.value = rate }
            }
        }

        scope.launch {
            processedDataFlow.collect { data ->
                filteredDataStream.emit(data.filteredData)
                // peakFound is nullable, so it is compared with true explicitly.
                if (data.peakFound == true) {
                    rawPeakDetectionStream.emit(data.timestamp)
                    _ecgBeepStream.emit(Unit)
                }
            }
        }

        scope.launch {
            // Lead-off smoothing collects the device stream itself, not the filtered pipeline.
            dataStream.startLeadOffStream(fs)
        }

        scope.launch {
            // Gaps are found from sampleId alone.
            dataStream.detectGaps()
        }
    }

    private suspend fun Flow<EcgData>.detectGaps() {
        this
            .map { it.sampleId }
            .detectGap()
            .collect {
                ecgGapDetected.emit(it)
            }
    }

    private fun Flow<ProcessedEcgData>.detectPeaks(
        species: KnownSpecies,
        fs: Float,
        detectorLeadIndex: AtomicInt,
    ): Flow<ProcessedEcgData> {
        // Two seconds of samples, e.g. 500 at 250 Hz.
        val leadOffThreshold = (fs * 2).toInt()
        // For example, 5 seconds at 250 Hz gives 5000 * 250 / 1000 = 1250 samples.
        val limitNoPeakTimeInSamples = (noPeakDetectedTimeout.inWholeMilliseconds * fs / 1000f).toInt()
        var hasPrint = false

        // Returns false until a first peak exists, so the timeout only runs after a beat was seen;
        // hasPrint logs once per stretch and re-arms when the condition clears.
        fun noPeakDetectedForTooLong(currentSampleId: Int, lastPeakId: Int?): Boolean {
            if (lastPeakId == null) {
                // no peakId detected yet
                return false
            }

            // did we already not find peakId for too long?
            val result = currentSampleId - lastPeakId > limitNoPeakTimeInSamples

            if (result && !hasPrint) {
                logger.v { "No peak detected for more than $limitNoPeakTimeInSamples samples ($noPeakDetectedTimeout)" }
            }
            hasPrint = result

            return result
        }

        return flow {
            val detector = PeakDetector(species, fs)
            var lastPeakId: Int? = null
            var leadOffSamples = 0

            this@detectPeaks.collect { data ->
                // counts consecutive samples with the detector lead off
                leadOffSamples = if (data.leadOff.isDetectorLeadOff()) leadOffSamples + 1 else 0

                // After more than leadOffThreshold consecutive lead-off samples the detector is
                // not fed at all.
                val peakFound = if (leadOffSamples > leadOffThreshold) {
                    false
                } else {
                    detector.process(data.filteredData, detectorLeadIndex.value)
                }

                if (peakFound) {
                    lastPeakId = data.sampleId
                } else if (noPeakDetectedForTooLong(data.sampleId, lastPeakId)) {
                    // Resetting restarts the timeout from this sample, so the detector gets a full
                    // window to find a new peak before it is reset again.
                    detector.reset()
                    lastPeakId = data.sampleId
                }

                // One output per input sample, with peakFound now always non-null.
                emit(data.copy(peakFound = peakFound))
            }
        }
    }

    /**
     * The filter is created when collection starts, using the utility frequency current at that
     * moment.
     */
    private fun Flow<EcgData>.filterEcgData(numChannels: Int, fs: Float): Flow<ProcessedEcgData> {
        return flow {
            var filter = EcgFilter(numChannels, fs, utilityFrequency)

            this@filterEcgData.collect { data ->
                // rebuild the filter after the utility frequency was changed
                if (utilityFrequencyConfigRequired.compareAndSet(expect = true, update = false)) {
                    // The new filter starts without the previous filter's internal state.
                    filter = EcgFilter(numChannels, fs, utilityFrequency)
                }

                emit(
                    ProcessedEcgData(
                        sampleId = data.sampleId,
                        filteredData = filter.process(data.leads),
                        timestamp = data.timestamp,
                        peakFound = null,
                        leadOff = data.leadOffs,
                    ),
                )
            }
        }
    }

    /**
     * Batches of five downsampled values; a state must appear at least three times to win.
     */
    private suspend fun Flow<EcgData>.startLeadOffStream(fs: Float) {
        val bufferSize = 5
        val leadOffThreshold = 3

        val samplePeriodInMs = 1000.0 / fs
        val desiredPeriod = 50.0
        // For example, fs 500 gives 2 ms per sample, factor 25, one value per 50 ms, and one
        // lead-off update every five values (250 ms).
        val downsamplingFactor = (desiredPeriod / samplePeriodInMs).toInt()
        this
            .map { it.leadOffs }
            .downSampling(downsamplingFactor)
            .reduceBatched(bufferSize) { batch ->
                // keeps a lead-off state only if it repeats often enough within the batch
                batch.groupingBy { it }.eachCount().entries
                    .firstOrNull { it.value >= leadOffThreshold }?.key ?: batch.last()
            }
            .collect {
                ecgLeadOffStream.value = it
            }
    }

    /**
     * The frequency is written before the flag is raised, so the filter stage, after consuming the
     * flag, reads the new value.
     */
    override fun changeUtilityFrequency(newFrequency: UtilityFrequency) {
        utilityFrequency = newFrequency
        utilityFrequencyConfigRequired.value = true
    }

    /**
     * With pads only V6 counts; otherwise losing RA or LL stops detection.
     */
    private fun EcgLeadOff.isDetectorLeadOff(): Boolean {
        return if (isPadsActive.value) {
            isChannelOff(EcgChannel.V6)
        } else {
            isChannelOff(EcgChannel.RA) || isChannelOff(EcgChannel.LL)
        }
    }

    /**
     * peakFound is null on leaving the filter stage and set by the detection stage.
     */
    internal data class ProcessedEcgData(
        var sampleId: Int,
        var filteredData: EcgLeadData,
        var timestamp: Long,
        var peakFound: Boolean?,
        var leadOff: EcgLeadOff,
    )
}

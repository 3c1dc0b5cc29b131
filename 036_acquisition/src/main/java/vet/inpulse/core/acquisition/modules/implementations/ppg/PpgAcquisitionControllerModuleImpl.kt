/*
 * Turns the device's PPG stream into the outputs that acquisition consumers read. At construction,
 * the device stream is processed once by processPpgFlow and shared. Separate coroutines then
 * forward filtered samples, track sensor status, and derive smoothed SpO2, perfusion index and IR
 * limits from detected peaks. Sample-id gaps are detected on the raw stream, and a calibration run
 * is launched. processPpgFlow also receives the controller itself, so it can reach the internal
 * fields, including the utility-frequency flag set by changeUtilityFrequency.
 */
package vet.inpulse.core.acquisition.modules.implementations.ppg

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.core.acquisition.acquisitionLogModule
import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.PpgAcquisitionData
import vet.inpulse.core.acquisition.modules.implementations.ppg.calibration.PpgCalibrationController
import vet.inpulse.core.acquisition.modules.implementations.ppg.calibration.PpgParametersProvider
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.core.signalprocessing.Spo2Calculator
import vet.inpulse.core.signalprocessing.filters.MovingAverageFilter
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.PpgCalibrationControlMode
import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.miroza.core.device.data.PpgState
import vet.inpulse.miroza.core.device.module.PpgModule
import vet.inpulse.miroza.core.util.AcquisitionSampleGap
import vet.inpulse.miroza.core.util.detectGap
import vet.inpulse.shared.log.LoggerInterface

internal class PpgAcquisitionControllerModuleImpl(
	private val scope: CoroutineScope,
	private val ppgModule: PpgModule,
	internal val deviceType: DeviceType,
	internal val firmwareVersion: Int,
	ppgParametersProvider: PpgParametersProvider,
	useSamplingRateEstimator: Boolean,
	private val noPeakDetectedTimeout: Duration = 5.seconds
) : PpgAcquisitionControllerModule {
	internal val logger: LoggerInterface = acquisitionLogModule.getLogger("PPG-Controller")

	/**
	 * This is the number of samples in two seconds at the rate read at construction. For example,
	 * 100 Hz gives 200 consecutive bad-status samples before the SpO2 detector resets.
	 */
	internal val sensorDisconnectedThreshold = ppgModule.ppgSamplingRate.value.toInt() * 2

	internal var utilityFrequency = UtilityFrequency.UNKNOWN

	override val samplingRate = ppgModule.ppgSamplingRate
	/**
	 * Calibration is offered unless the device controls calibration fully by itself.
	 */
	override val supportCalibration =
		ppgModule.ppgCalibrationControlMode != PpgCalibrationControlMode.FULL_DEVICE

	internal val utilityFrequencyConfigRequired = atomic(false)
	override val gapDetected = MutableSharedFlow<AcquisitionSampleGap>()
	/**
	 * The buffer holds four seconds of samples. When a subscriber lags past that, emit suspends
	 * the forwarding coroutine.
	 */
	override val ppgSampleStream = MutableSharedFlow<PpgAcquisitionData>(
		extraBufferCapacity = ppgModule.ppgSamplingRate.value.toInt() * 4
	)
	override val ppgStatusStream = MutableStateFlow(PpgStatus.NORMAL)
	override val rawSpo2Stream = MutableSharedFlow<Spo2Sample>(
		extraBufferCapacity = 20
	)
	override val spo2Stream = MutableStateFlow(0f)
	override val perfusionIndexStream = MutableStateFlow(0f)
	override val rawPeakDetectionStream = MutableSharedFlow<Long?>(
		extraBufferCapacity = 20
	)

	override val rawDataStream = ppgModule.ppgStream()

	/**
	 * This flow has no buffer, so each beep emit in the SpO2 coroutine waits until every current
	 * subscriber has taken it.
	 */
	internal val _ppgBeepStream = MutableSharedFlow<Unit>()
	val ppgBeepStream = _ppgBeepStream.asSharedFlow()

	override val lostSamples = ppgModule.ppgLostSamples

	/**
	 * Calibration controller
	 */
	internal val ppgCalibrationController = PpgCalibrationController(
		ppgModule,
	) {
		// Calibration parameters are looked up by this controller's device type and firmware
		// version.
		ppgParametersProvider.getPpgCalibrationParameters(deviceType, firmwareVersion)
	}

	override suspend fun setPpgParameters(state: PpgState): Result<Boolean> {
		return ppgModule.setPpgParameters(state)
	}

	override suspend fun getPpgParameters(): Result<PpgState> {
		return ppgModule.getPpgParameters()
	}

	/**
	 * Implementations
	 */
	override fun startPpgCalibration() {
		// The calibration runs in the controller's scope, and the caller returns without waiting
		// for it.
		scope.launch {
			ppgCalibrationController.startPpgCalibration()
		}
	}

	/**
	 * Only these three statuses count as sensor failure. Every other status is treated as usable
	 * data.
	 */
	internal fun getNotOk(status: PpgStatus): Boolean {
		return status == PpgStatus.CABLE_DISCONNECTED ||
			status == PpgStatus.LEAD_OFF ||
			status == PpgStatus.SENSOR_ERROR
	}

	/**
	 * This only records the value and raises the flag. No code in this class reads them back.
	 */
	override fun changeUtilityFrequency(newFrequency: UtilityFrequency) {
		utilityFrequency = newFrequency
		utilityFrequencyConfigRequired.value = true
	}

	/**
	 * The value is null until the first peak, and null again after every detector reset.
	 */
	override val ppgStreamLimits = MutableStateFlow<Pair<Float, Float>?>(null)

	init {
		with(scope) {
			// The rate is read once here, so a later change to samplingRate does not reach the
			// processing.
			val initialSamplingRate = samplingRate.value
			// Eager sharing makes the collectors below share one processing run instead of
			// starting one each. Items emitted before a collector subscribes are not replayed to
			// it.
			val processedDataFlow = ppgModule.ppgStream()
				.processData(initialSamplingRate)
				.shareIn(this, SharingStarted.Eagerly)

			// forwards the filtered samples
			launch {
				processedDataFlow.collect { data ->
					ppgSampleStream.emit(data.filteredData)
				}
			}

			// sensor status
			launch {
				ppgStatusStream.value = PpgStatus.NORMAL
				processedDataFlow
					.map { it.status }
					.filter { it != ppgStatusStream.value }
					.collect { status ->
						ppgStatusStream.value = status
					}
			}

			// spo2 and perfusion index
			launch {
				// SpO2 and perfusion index are averaged over the last 6 peaks, and IR valley and
				// peak over the last 50.
				val spo2Filter = MovingAverageFilter(6)
				val perfusionIndexFilter = MovingAverageFilter(6)
				val irMaxFilter = MovingAverageFilter(50)
				val irMinFilter = MovingAverageFilter(50)

				spo2Stream.update { 0f }
				perfusionIndexStream.update { 0f }

				var sensorDisconnectedCounter = 0
				var lastPeakId: Int? = null

				val fs = samplingRate.value
				// For example, 5 s at 100 Hz gives 5000 * 100 / 1000 = 500 samples.
				val limitNoPeakTimeInSamples =
					(noPeakDetectedTimeout.inWholeMilliseconds * fs / 1000f).toInt()

				fun noPeakDetectedForTooLong(currentSampleId: Int, lastPeakId: Int?): Boolean {
					// With no peak since the last reset, the timeout cannot fire, so the detector
					// is not reset again on every sample.
					if (lastPeakId == null) {
						return false
					}
					val noPeakLimitReached = currentSampleId - lastPeakId > limitNoPeakTimeInSamples
					if (noPeakLimitReached) {
						logger.v { "No peak detected for more than $limitNoPeakTimeInSamples samples ($noPeakDetectedTimeout)" }
					}
					return noPeakLimitReached
				}

				// Clears all four filters and zeroes the SpO2 and perfusion outputs. Subscribers
				// get a null peak and null limits, which marks the loss of signal.
				suspend fun resetDetector() {
					spo2Filter.clear()
					spo2Stream.update { 0f }
					perfusionIndexFilter.clear()
					irMaxFilter.clear()
					irMinFilter.clear()
					perfusionIndexStream.update { 0f }
					rawPeakDetectionStream.emit(null)
					ppgStreamLimits.update { null }
					logger.d { "spo2 reset" }
				}

				processedDataFlow.collect { data ->
					if (getNotOk(data.status)) {
						sensorDisconnectedCounter++
						if (sensorDisconnectedCounter >= sensorDisconnectedThreshold) {
							sensorDisconnectedCounter = 0
							lastPeakId = null
							resetDetector()
						}
						return@collect
					}
					sensorDisconnectedCounter = 0

					val spo2Values = data.spo2Values
					// A null value means no peak on this sample. The detector resets only once 500
					// samples (at 100 Hz) pass without one.
					if (spo2Values == null) {
						if (noPeakDetectedForTooLong(data.sampleId, lastPeakId)) {
							lastPeakId = null
							resetDetector()
						}
						return@collect
					}
					lastPeakId = data.sampleId

					_ppgBeepStream.emit(Unit)
					rawPeakDetectionStream.emit(data.timestamp)
					rawSpo2Stream.emit(Spo2Sample(data.timestamp, spo2Values.spo2))
					spo2Stream.value = spo2Filter.addAndGetMean(spo2Values.spo2)
					perfusionIndexStream.value = perfusionIndexFilter.addAndGetMean(spo2Values.perfusionIndex)
					// The pair is (mean valley, mean peak) of the infrared signal over recent
					// peaks.
					ppgStreamLimits.value =
						irMinFilter.addAndGetMean(spo2Values.irValley) to irMaxFilter.addAndGetMean(spo2Values.irPeak)
				}
			}

			// sample gaps
			launch {
				// This collects the raw device stream directly, so gaps are found from device
				// sample ids rather than from processed data.
				ppgModule.ppgStream()
					.map { it.sampleId }
					.detectGap()
					.collect { gap ->
						gapDetected.emit(gap)
					}
			}

			// A calibration starts once at construction, separately from any later
			// startPpgCalibration call.
			launch {
				ppgCalibrationController.startPpgCalibration()
			}
		}
	}

	/**
	 * The wrapper is cold, so each collection runs processPpgFlow anew. The shareIn in init keeps
	 * that to a single run.
	 */
	private fun Flow<PpgData>.processData(samplingRate: Float): Flow<ProcessedPpgData> =
		flow {
			processPpgFlow(samplingRate, this@processData, this@PpgAcquisitionControllerModuleImpl)
		}

	internal data class ProcessedPpgData(
		var sampleId: Int,
		var filteredData: PpgAcquisitionData,
		var status: PpgStatus,
		var timestamp: Long,
		var spo2Values: Spo2Calculator.DetectionSpo2values?
	) {
		/**
		 * True exactly when spo2Values is present.
		 */
		val peakFound
			get() = spo2Values != null
	}

}

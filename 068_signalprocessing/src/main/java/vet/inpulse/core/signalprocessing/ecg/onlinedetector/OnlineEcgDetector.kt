package vet.inpulse.core.signalprocessing.ecg.onlinedetector

import kotlinx.atomicfu.atomic
import vet.inpulse.core.signalprocessing.ecg.online_detector.NonlinearDecayThresholdCalculator
import vet.inpulse.core.signalprocessing.ecg.online_detector.ThresholdCalculator
import vet.inpulse.core.signalprocessing.filters.MovingAverageFilter
import vet.inpulse.shared.log.getCoreLogModule
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.sigproc.filters.IIR
import vet.inpulse.sigproc.filters.IIR_TYPE
import vet.inpulse.sigproc.filters.SimpleFilter
import kotlin.math.pow

/**
 * A real-time ECG peak detector.
 *
 * This class implements an online QRS detection algorithm and is designed to be species-aware,
 * adapting its parameters (like the low-pass filter frequency and thresholds) based on the
 * provided [SpeciesForOnlineDetector] data. 

 * The algorithm processes an incoming ECG signal sample-by-sample and returns `true` for a given
 * sample if it is identified as a peak
 *
 * @param species The initial species configuration for the detector, which dictates physiological
 * constraints like maximum heart rate and detection thresholds.
 * @param fs The sampling frequency of the input ECG signal in Hz (samples per second).
 */
class OnlineEcgDetector(species: SpeciesForOnlineDetector, private val fs: Int) : IOnlineEcgDetector {

    private val logger: LoggerInterface = getCoreLogModule().getLogger(this::class)
    /*********************** Variables originating from the Species **********************/
    private var species = species
    // These parameters are not changed directly, but over the changeSpecies function
    private var config: Config = species.toConfig()
    private lateinit var detectionSignalFilter: SimpleFilter

    // These buffer are used for understanding if a peak is present
    private val inputDataBuffer = Buffer(3)
    /**
     * Only the last three entries are used by detectPeak. Six samples add start-up delay until the
     * filter output is established.
     */
    private val detectionSignalBuffer = Buffer(6)

    // this is used for the heart rate variability filter that is used for updating the threshold
    private var counterSamplesAfterDetection = 0
    /**
     * Holds the sample counts between recent detections. Fewer than four entries means the
     * interval is not yet used.
     */
    private val hrvFilter = MovingAverageFilter(10) // TODO 10 is a number just like this

    // This is the calculator of the threshold
    private var thresholdCalculator: ThresholdCalculator = createThresholdCalculator(config)
    /**
     * hrvFilter is empty here, so the mean-based delay is clamped to the minimum interval.
     */
    private var timeDelayAfterDetection = calculateTimeDelayAfterDetection()

    // Set when a new species is given; the configs and other variables are then updated
    // on the next addSample call, from the thread that is calling this class
    private val configSpeciesRequired = atomic(false)

    init {
        // This creates detectionSignalFilter, which is lateinit and must exist before reset or
        // addSample.
        configureNewSpecies()
    }

    fun getLastDetectionSignalValue(): Float {
        return detectionSignalBuffer.get(0)
    }

    fun getCurrentThreshold(): Float =
        thresholdCalculator.currentThreshold

    /**
     * Changes the species and flags that the parameters must be recalculated on the next [addSample] call.
     * This is non-blocking and safely updates the configuration from the detector's own thread.
     */
    fun changeSpecies(newSpecies: SpeciesForOnlineDetector) {
        // The write itself is not synchronized. It is read on the next addSample after the flag is
        // seen.
        species = newSpecies
        configSpeciesRequired.value = true
    }

    private fun configureNewSpecies() {
        // Calculate the cutoff frequency based on the maximum expected heart rate.
        val lowPassFilterFreq = species.maxBpm.toFloat() / 60f // in Hz
        // Design a low-pass filter to remove high-frequency noise from the signal.
        detectionSignalFilter = SimpleFilter(fs, IIR.butter(2, lowPassFilterFreq, 0f, fs, IIR_TYPE.LOW_PASS))

        // Reset the state to apply the new configuration cleanly.
        reset()

        config = species.toConfig()
        // A new calculator restarts the threshold at minThreshold and discards learned peaks and
        // tau.
        thresholdCalculator = createThresholdCalculator(config)
        timeDelayAfterDetection = calculateTimeDelayAfterDetection()
    }

    /**
     * Resets the internal state of the detector, clearing all buffers and filters.
     * This should be called before processing a new, independent stream of data.
     */
    fun reset() {
        counterSamplesAfterDetection = 0
        inputDataBuffer.clear()                 // Clear input signal samples
        detectionSignalBuffer.clear()  // Clear detection signal samples
        detectionSignalFilter.reset()           // Clear the filter's internal state
        // Emptying this makes shouldDetect accept immediately again, as at start-up.
        hrvFilter.values.clear()
    }

    /**
     * The main processing method for the detector.
     *
     * This function should be called for each new sample in the ECG stream.
     *
     * @param sampleIn The amplitude of the current ECG sample.
     * @return `true` if the current sample is identified as a peak, `false` otherwise.
     */
    override fun addSample(sampleIn: Float): Boolean {
        var detectionResult = false

        // This checks if we need to change the species and so to update the filter and so on
        if (configSpeciesRequired.compareAndSet(true, false)) {
            configureNewSpecies()
        }

        // Add the current sample to the buffer, shifting old samples left.
        inputDataBuffer.addLast(sampleIn)

        // We need to wait to have 3 samples in order to have a second diff
        if (!inputDataBuffer.isFull) return detectionResult

        // calculate the current detection signal ...
        val currentOutput = calculateDetectionValue()
        // ... and save it
        detectionSignalBuffer.addLast(currentOutput)

        // we need the detection signal buffer to be full before looking for a peak
        if (!detectionSignalBuffer.isFull) return detectionResult

        // The counter is used for ensuring that the possible ECG peak is not a repolarization and for updating the threshold
        if (shouldDetect()) {
            // Check if the current signal value is above the current threshold and below the maximum threshold
            if (currentOutput > thresholdCalculator.currentThreshold && currentOutput < config.maxThreshold) {

                // The callback runs only when the previous sample was a local maximum.
                detectPeak { peakValue ->
                    thresholdCalculator.setNewThreshold(peakValue)
                    detectionResult = true

                    // Gaps longer than the slowest allowed rhythm, such as after dropouts, are not
                    // averaged in.
                    if (counterSamplesAfterDetection < config.maxIntervalBetweenPeaksInSamples)
                        hrvFilter.add(counterSamplesAfterDetection.toFloat())

                    counterSamplesAfterDetection = 0

                    // We need to wait to have more then 3 peak intervals in order to calculate the hrv
                    // this hrv is used for updating the threshold
                    if (hrvFilter.values.size > 3) {
                        thresholdCalculator.updatePeaksInterval(hrvFilter.mean)
                        // after updating the threshold the delay must be also updated
                        timeDelayAfterDetection = calculateTimeDelayAfterDetection()
                    }
                }
            } else {
                // Decay happens only while blocked from detection or below the window. A rejected
                // crossing also decays.
                thresholdCalculator.decayThreshold()
            }
        }
        // Runs even during warm-up of detection, so the first interval counts from the start.
        counterSamplesAfterDetection++
        return detectionResult
    }


    /**
     * This is the time delay used to ensure that the current peak is not a repolarization of
     * the QRS complex and then it will be not detected.
     */
    private fun calculateTimeDelayAfterDetection(): Int {
        val currentHrv =  hrvFilter.mean
        // This is half the mean interval, kept within [min, 2 * min] samples. For example, a mean
        // of 300 with a minimum of 100 gives 150.
        return config.run {
            ((currentHrv * percentageOfPeaksIntervalForTimeDelay)
                .coerceIn(
                    minIntervalBetweenPeaksInSamples.toFloat(),
                    (2 * minIntervalBetweenPeaksInSamples).toFloat() // FIXME 2 is a number like this
                ))
                .toInt()
                .also {
                    logger.v { "calculating time delay: min ${minIntervalBetweenPeaksInSamples.toFloat()}" +
                            "   max ${(2 * minIntervalBetweenPeaksInSamples).toFloat()}" +
                            "    calculated: $it" }
                }
        }
    }

    /**
     * This is used for verifying that the current peak is not a repolarization of the QRS
     */
    private fun shouldDetect(): Boolean {
        // we always detect at the beginning
        return hrvFilter.values.isEmpty() || counterSamplesAfterDetection > timeDelayAfterDetection
    }

    /**
     * Executes a peak-finding algorithm on the `detectionSignal` buffer.
     *
     * The method works by checking for a sign change in the first derivative
     * and then confirming that the second derivative at this point is negative, indicating the point is a local peak.
     * If a peak is found, the previous sample corresponding to the peak's value is passed to `onPeakFound`.
     *
     * @param onPeakFound A callback function that is executed when a peak is detected. It receives the `Float` value of the detected peak.
     */
    private fun detectPeak(onPeakFound: (Float) -> Unit) {
        val buffer = detectionSignalBuffer
        val currentFirstDerivative = buffer.diff(0)
        val previousFirstDerivative = buffer.diff(1)
        // The two differences have opposite signs, so the slope changed sign at the previous
        // sample.
        val hasInflection = buffer.diff(0) * buffer.diff(1) < 0

        val hasNegativeSecondDerivative = currentFirstDerivative - previousFirstDerivative < 0

        if (hasInflection && hasNegativeSecondDerivative) {
            // The peak is the middle sample, one behind the newest.
            onPeakFound(buffer.get(1))
        }
    }

    /**
     * Calculates the value of the signal used for peak detection.
     *
     * This function applies a three-step process to the most recent input sample:
     * 1. Computes a second-order derivative approximation from the `inputDataBuffer`.
     * 2. Squares the result of the derivative calculation and scales it by 1000.
     * 3. Passes the result through a low-pass filter (`detectionSignalFilter`).
     *
     * @return The processed value of the detection signal.
     */
    private fun calculateDetectionValue(): Float {
        // This is a second difference x[n] - 2x[n-1] + x[n-2], computed in Double.
        val difference = inputDataBuffer.diff(0).toDouble() - inputDataBuffer.diff(1)
        // Squaring makes the value sign-free and emphasises sharp QRS curvature. The factor 1e3
        // sets the scale that thresholds are compared against.
        val outputSquared = difference.pow(2) * 1e3
        return detectionSignalFilter.filterData(outputSquared.toFloat())
    }

    private fun SpeciesForOnlineDetector.toConfig() = Config(
        maxThreshold = maxDetectionThreshold,
        minThreshold = minDetectionThreshold,
        maxIntervalBetweenPeaksInSamples = bpmToSamples(minBpm).toInt(),
        minIntervalBetweenPeaksInSamples = bpmToSamples(maxBpm).toInt(),
    )

    /**
     * For example, 60 * 500 / 120 bpm = 250 samples. A bpm of 0 gives Infinity.
     */
    private fun bpmToSamples(bpm: Number) = 60f * fs / bpm.toFloat()

    private fun createThresholdCalculator(config: Config): ThresholdCalculator = NonlinearDecayThresholdCalculator(
        config.minThreshold,
        config.minIntervalBetweenPeaksInSamples,
        config.maxIntervalBetweenPeaksInSamples
    )

    data class Config(
        val maxThreshold: Float,
        val minThreshold: Float,
        val maxIntervalBetweenPeaksInSamples: Int,
        val minIntervalBetweenPeaksInSamples: Int,
        val percentageOfPeaksIntervalForTimeDelay: Float = 0.5f
    )
}

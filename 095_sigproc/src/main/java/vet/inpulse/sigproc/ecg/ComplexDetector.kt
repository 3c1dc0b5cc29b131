package vet.inpulse.sigproc.ecg

import med.inpulse.signal_processing.SignalProcessing
import med.inpulse.signal_processing.ecg.ComplexDetector as OComplexDetector
import vet.inpulse.sigproc.core.SigProcErrorType

/**
 * Class for detecting the complex on a piece of signal [FloatArray].
 *
 * @param species the species the signal belongs to
 * @param sampling_rate the sampling rate for the input [FloatArray]
 */
class ComplexDetector(species: Species, sampling_rate: Int) : AutoCloseable {
    /**
     * Detector initialization
     */

    val detector = OComplexDetector(species.toOSpecies(), sampling_rate)

    /**
     * The native library is loaded once, when the companion object is first initialised.
     */
    companion object {
        init {
            SignalProcessing.load()
        }
    }

    /**
     * Calibrate the detector
     *
     * @param calibrationSignal Calibration signal piece
     *
     * @return SigProcErrorType
     */
    fun calibrate(calibrationSignal: FloatArray): SigProcErrorType {
        // The native call's result is not inspected, so this always reports LIBSIGPROC_SUCCESS.
        detector.calibrate(calibrationSignal)

        return SigProcErrorType.LIBSIGPROC_SUCCESS
    }
    /**
     * Detect the complexes on the detection_interval basing on the calibration set by
     * [calibrate].
     *
     * @param detection_interval A signal interval to analyse.
     * @param markers The marker types to look for
     * @param cal_relative_index The relative sample index within the detection interval
     *
     * @return the list of detected [EcgComplex]
     */
    fun detect(
        detection_interval: FloatArray,
        markers: Set<MarkerType>,
        cal_relative_index: Int
    ): List<EcgComplex> {
        // The same list is handed to the native detector and then used to read markers back, so
        // only requested types appear in the result.
        val possibleTypes = markers.toMarkerTypeList()
        val detected = detector.detect(detection_interval, possibleTypes, cal_relative_index.toLong())
        val retList = mutableListOf<EcgComplex>()

        // consume frees each native complex after it has been converted, and then frees the list
        // itself; the returned EcgComplex objects hold only copied Kotlin values.
        detected.consume { retList.add(it.consumeComplex(possibleTypes)) }

        return retList
    }
    /**
     * Detect the complex on the detection_interval basing on the calibration set by
     * [calibrate]. This algorithm also needs an interval_average provided by the user.
     *
     * @param detection_interval A signal interval to analyse. This interval should contain one complex.
     * @param interval_average A signal that usually is the same as detection_interval with some noise components
     * attenuated i.e. an average over many Complexes in a certain interval obtained with [get_signal_average]
     * @param markers The marker types to look for
     * @param cal_relative_index The relative sample index within the detection interval
     *
     * @return [EcgComplex] the detected complex
     */
    fun detect_average(
        detection_interval: FloatArray,
        interval_average: FloatArray,
        markers: Set<MarkerType>,
        cal_relative_index: Int
    ): EcgComplex {
        // The same type list is used for the native call and for reading the markers back.
        val possibleTypes = markers.toMarkerTypeList()
        val detected =
            detector.detectAverage(detection_interval, interval_average, possibleTypes, cal_relative_index.toLong())

        // consumeComplex frees the native complex, so detected must not be used after this line.
        return detected.consumeComplex(possibleTypes)
    }
    /**
     * Obtain a signal average over many Complexes occurring in the given interval basing on the
     * calibration set by [calibrate].
     *
     * @param D2_interval The D2 signal interval
     * @param original_interval The original signal interval
     * @param cal_relative_index The relative sample index within the interval
     *
     * @return [FloatArray] the signal average
     */
    fun get_signal_average(D2_interval: FloatArray, original_interval: FloatArray, cal_relative_index: Int): FloatArray =
        detector.getSignalAverage(D2_interval, original_interval, cal_relative_index.toLong())

    /**
     * Free memory used by algorithm
     */
    override fun close() {
        // After this the detector must not be used again; the methods above hand calls straight to
        // detector.
        detector.free()
    }
}

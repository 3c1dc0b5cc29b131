package med.inpulse.signal_processing.ecg;

import java.util.ArrayList;

import med.inpulse.signal_processing.data_structures.LinkedList;
import med.inpulse.signal_processing.exceptions.InvalidInputException;
import med.inpulse.signal_processing.exceptions.NativeMemoryException;
import med.inpulse.signal_processing.jni.JNIObject;

/**
 * Native ECG complex detector configured for one species and one sampling rate; it is calibrated
 * with calibrate() before detection.
 */
public class ComplexDetector extends JNIObject {

	// Native methods
	
	private native long _init(int species, int samplingRate);
	private native void _free(long reference);
	
	private native void  _calibrate(long reference, float[] calibrationSignal);
	private native float[] _get_signal_average(long reference, float[] d2Interval, float[] originalInterval, long calRelativeIndex) throws NativeMemoryException;
	private native long _detect(long reference, float[] detecInterval, int markerFlags, long calRelativeIndex) throws NativeMemoryException;
	private native long _detect_average(long reference, float[] detecInterval, float[] intervalAverage, int markerFlags, long calRelativeIndex) throws NativeMemoryException;
	
	// Public methods
	
	/**
	 * Initialize a new ComplexDetector.
	 * @param species Animal species.
	 * @param samplingRate ECG signal sampling rate.
	 * @throws NativeMemoryException Failed to initialize detector.
	 */
	public ComplexDetector(Species species, int samplingRate) throws NativeMemoryException {
		
		// A zero or negative rate is rejected before any native memory is allocated.
		if(samplingRate <= 0) {
			throw new IllegalArgumentException("Sampling rate must be greater than zero.");
		}
		
		reference = _init(species.getValue(), samplingRate);
		
		if (reference == 0) {
			throw new NativeMemoryException("Failed to initialize detector.");
		}
	}
	
	/**
	 * Wraps an internal known detector reference.
	 * @param reference Internal reference of a detector.
	 */
	public ComplexDetector(long reference) {
		super(reference);
	}
	
	/**
	 * Free internal reference to native object. Always call this method when you are done using this object to avoid memory leaks.
	 */	
	@Override
	public void free() {
		// The reference is cleared after freeing, so calling free() twice does nothing.
		if (reference != 0) {
			_free(reference);
			reference = 0;
		}
	}

	/**
	 * Calibrates the detector.
	 * @param calibrationSignal Signal to be used in the detector calibration process.
	 * @throws NativeMemoryException Failed to allocate memory for the calibration.
	 */
	public void calibrate(float[] calibrationSignal) throws NativeMemoryException {

		// An empty calibration signal is rejected here rather than passed to the native side.
		if(calibrationSignal.length == 0) {
			throw new InvalidInputException("Interval must not be empty.");
		}

		// Native return values are not checked here, so any calibration failure is not reported.
		_calibrate(reference, calibrationSignal);
	}	

	/**
	 * Get a signal average to be used in the detection method.
	 * @param d2Interval Array of samples that will be used to find the desired signal average.
	 * @param originalInterval This array contains the original unfiltered samples of #d2Interval.
	 * @param calRelativeIndex Index relative to the start of the #d2Interval containing where detectors should be calibrated.
	 * @return Array of floats containing the average curve.
	 * @throws NativeMemoryException Failed to allocate memory for the average.
	 * @throws InvalidInputException Detection input is invalid.
	 */
	public float[] getSignalAverage(float[] d2Interval, float[] originalInterval, long calRelativeIndex) throws NativeMemoryException {

		// The calibration index is an offset into the interval, so only negative values can be
		// rejected without knowing the native limits.
		if(calRelativeIndex < 0) {
			throw new IllegalArgumentException("Calibration realtive index cannot be negative.");
		}

		if(d2Interval.length == 0) {
			throw new InvalidInputException("Interval must have size greater than zero.");
		}

		return _get_signal_average(reference, d2Interval, originalInterval, calRelativeIndex);
	}	
	
	/**
	 * Detect ECG complexes for a given interval.
	 * @param detecInterval Array of samples to be searched for ECG complexes.
	 * @param markers List of waves to find for every complex on #detecInterval.
	 * @param calRelativeIndex Index relative to the start of the #detecInterval containing where detectors should be calibrated.
	 * @return A list of all complexes detected in the input interval.
	 * @throws NativeMemoryException Failed to allocate memory for the complexes.
	 * @throws InvalidInputException Detection input is invalid.
	 */
	public LinkedList<Complex> detect(float[] detecInterval, ArrayList<MarkerType> markers, long calRelativeIndex) throws NativeMemoryException {
		
		if(calRelativeIndex < 0) {
			throw new IllegalArgumentException("Calibration realtive index cannot be negative.");
		}
		
		if(detecInterval.length == 0) {
			throw new InvalidInputException("Interval must not be empty.");
		}
		
		LinkedList<Complex> ret = null;
		int marker_flags = 0;
		
		for(MarkerType marker : markers) {
			// Each marker type sets one bit at its enum value, e.g. R (4) and T (8) give 0x10 |
			// 0x100 = 0x110. Duplicates leave the mask unchanged.
			marker_flags |= 1 << marker.getValue();
		}
			
		long complex_list_ref = _detect(reference, detecInterval, marker_flags, calRelativeIndex);
		
		// A zero result gives null rather than an exception; the returned list and its complexes
		// must be freed by the caller.
		if(complex_list_ref != 0) {
			ret = new LinkedList<Complex>(complex_list_ref, Complex.class);
		}
		
		return ret;
	}
	
	/**
	 * Detect ECG average complex for a given interval of averaged ECG complex.
	 * @param detecInterval Array of samples to be searched for an ECG complex.
	 * @param intervalAverage Array of averaged samples to be used in the detection.
	 * @param markers List of waves to find for the complex on #detecInterval.
	 * @param calRelativeIndex Index relative to the start of the #detecInterval containing where detectors should be calibrated.
	 * @return The detected complex if successful.
	 * @throws NativeMemoryException Failed to allocate memory for the complex.
	 * @throws InvalidInputException Detection input is invalid.
	 */
	public Complex detectAverage(float[] detecInterval, float[] intervalAverage, ArrayList<MarkerType> markers, long calRelativeIndex) throws NativeMemoryException {

		if(calRelativeIndex < 0) {
			throw new IllegalArgumentException("Calibration realtive index cannot be negative.");
		}

		// Both arrays must be non-empty; their lengths are not compared with each other.
		if(detecInterval.length == 0 || intervalAverage.length == 0) {
			throw new InvalidInputException("Interval must not be empty.");
		}

		Complex ret = null;
		int marker_flags = 0;

		for(MarkerType marker : markers) {
			marker_flags |= 1 << marker.getValue();
		}

		long complex_ref = _detect_average(reference, detecInterval, intervalAverage, marker_flags, calRelativeIndex);

		// Null means the native side found no complex.
		if(complex_ref != 0) {
			ret = new Complex(complex_ref);
		}

		return ret;
	}
}

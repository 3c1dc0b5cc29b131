/*
 * Runs samples through a native filter built from a FilterCoefficients handle. Only the
 * coefficients' handle is passed, and each filterData call advances the native state until reset.
 */
package med.inpulse.signal_processing.filters;

import med.inpulse.signal_processing.jni.JNIObject;

public class SimpleFilter extends JNIObject implements Filter {
	private native long _init(int samplingRate, long filterCoeffReference);

	private native void _free(long reference);

	private native void _reset(long reference);

	private native float _filter_data(long reference, float inputSample);

	public SimpleFilter(int samplingRate, FilterCoefficients filterCoeff) {
		reference = _init(samplingRate, filterCoeff.getReference());
	}

	/**
	 * Adopts an existing native handle instead of creating one.
	 */
	public SimpleFilter(long reference) {
		super(reference);
	}

	@Override
	public void free() {
		_free(reference);
	}

	public void reset() {
		_reset(reference);
	}

	@Override
	public float filterData(float inputSample) {
		float ret = _filter_data(reference, inputSample);
		return ret;
	}

}

/*
 * Wraps a native baseline filter behind a handle. The constructor stores the handle, filterData
 * passes one sample at a time through it, reset clears the native state and free releases it.
 */
package med.inpulse.signal_processing.filters;

import med.inpulse.signal_processing.jni.JNIObject;

public class BaselineFilter extends JNIObject implements Filter {
	private native long _init(int samplingRate, float baselineFreq);

	private native void _free(long reference);

	private native void _reset(long reference);

	private native float _filter_data(long reference, float inputSample);

	public BaselineFilter(int samplingRate, float baselineFreq) {
		reference = _init(samplingRate, baselineFreq);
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
		return _filter_data(reference, inputSample);
	}

}

/*
 * Designs filter coefficient sets in native code. Each design method passes its parameters to a
 * native routine, wraps a nonzero returned handle in FilterCoefficients and returns null when the
 * handle is zero. The design routines take no handle of their own, so an IIR made with the
 * no-argument constructor keeps reference 0.
 */
package med.inpulse.signal_processing.filters;

import med.inpulse.signal_processing.jni.JNIObject;

public class IIR extends JNIObject {
	private native void _free(long reference);

	private native long _butter(int Order, float Fc1, float Fc2, int samplingRate, int type);

	private native long _notch(float notchFreq, int samplingRate, int notchWidth);

	private native long _baseline_coeff(int samplingRate, float baselineFreq);

	public IIR() {
		super();
	}

	public IIR(long reference) {
		super(reference);
	}

	@Override
	public void free() {
		_free(reference);
	}

	/**
	 * iir_type is passed as its int code, for example 2 for BAND_PASS; callers must check for a
	 * null result.
	 */
	public FilterCoefficients Butter(int Order, float Fc1, float Fc2, int samplingRate,
			IIRType iir_type) {
		FilterCoefficients ret = null;
		long filterCoeff = _butter(Order, Fc1, Fc2, samplingRate, iir_type.getValue());

		if (filterCoeff != 0) {
			ret = new FilterCoefficients(filterCoeff);
		}

		return ret;
	}

	public FilterCoefficients Notch(int NotchFreq, int SamplingRate, int NotchWidth) {
		FilterCoefficients ret = null;
		long filterCoeff = _notch(NotchFreq, SamplingRate, NotchWidth);

		if (filterCoeff != 0) {
			ret = new FilterCoefficients(filterCoeff);
		}

		return ret;
	}

	public FilterCoefficients BaselineCoeff(int SamplingRate, float BaselineFreq) {
		FilterCoefficients ret = null;
		long filterCoeff = _baseline_coeff(SamplingRate, BaselineFreq);

		if (filterCoeff != 0) {
			ret = new FilterCoefficients(filterCoeff);
		}

		return ret;
	}

}

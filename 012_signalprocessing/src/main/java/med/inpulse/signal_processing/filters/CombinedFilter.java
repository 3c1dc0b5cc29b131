/*
 * Java front end for a native filter chain. The constructor creates or adopts a native handle, add
 * registers other native filters by their handles together with an IIRType code, and samples then
 * pass through singly, as whole arrays, or forward and backward via filtFilt. The activation flag
 * and the filter state live on the native side, and every method only forwards the stored handle.
 */
package med.inpulse.signal_processing.filters;

import med.inpulse.signal_processing.exceptions.InvalidInputException;
import med.inpulse.signal_processing.exceptions.NativeMemoryException;
import med.inpulse.signal_processing.jni.JNIObject;

/**
 * Combined filter
 */
public class CombinedFilter extends JNIObject implements Filter {
	private native long _init(int samplingRate) throws NativeMemoryException;

	private native void _free(long reference);

	private native void _reset(long reference);

	private native void _add(long reference, int type, long filterReference) throws InvalidInputException;

	private native float _filter_data(long reference, float inputSample);

	private native float[] _filter_array(long reference, int samplingRate, float[] inputSamples)
			throws NativeMemoryException;

	private native void _filter_filtfilt(long reference, float[] src, int src_offset, float[] dest, int dest_offset,
			int length);

	private native boolean _get_activated(long reference);

	private native void _set_activated(long reference);

	private native void _unset_activated(long reference);

	public CombinedFilter(int samplingRate) throws NativeMemoryException {
		reference = _init(samplingRate);
	}

	/**
	 * Adopts an existing native handle without creating a new one, so free on this object releases
	 * that handle.
	 */
	public CombinedFilter(long reference) {
		super(reference);
	}

	@Override
	public void free() {
		_free(reference);
	}

	public void reset() {
		_reset(reference);
	}

	/**
	 * Only the other filter's handle crosses into native code, and type.getValue() supplies the
	 * int code, for example 1 for LOW_PASS.
	 */
	public void add(CombinedFilter filter, IIRType type) {
		_add(reference, type.getValue(), filter.getReference());
	}

	public void add(SimpleFilter filter, IIRType type) {
		_add(reference, type.getValue(), filter.getReference());
	}

	public void add(BaselineFilter filter, IIRType type) {
		_add(reference, type.getValue(), filter.getReference());
	}

	@Override
	public float filterData(float inputSample) {
		return _filter_data(reference, inputSample);
	}

	public void filterArray(float[] source, float[] filtered, int samplingRate) throws NativeMemoryException {
		// The lengths must match because the native result is copied over the whole destination;
		// if the native result were shorter than filtered, arraycopy would throw
		// IndexOutOfBoundsException.
		if (source.length != filtered.length) {
			throw new IllegalArgumentException("source and destination array must have the same length");
		}
		
		float[] temp_data;
		temp_data = _filter_array(reference, samplingRate, source);
		System.arraycopy(temp_data, 0, filtered, 0, filtered.length );
	}

	/**
	 * Returns the natively produced array directly, with no length check.
	 */
	public float[] filterArray(float[] source, int samplingRate) throws NativeMemoryException {
		return _filter_array(reference, samplingRate, source);
	}

	public void filtFilt(float[] src, int src_offset, float[] dest, int dest_offset, int length) {
		_filter_filtfilt(reference, src, src_offset, dest, dest_offset, length);
	}

	public boolean getActivated() {
		return _get_activated(reference);
	}

	public void setActivated() {
		_set_activated(reference);
	}

	public void unsetActivated() {
		_unset_activated(reference);
	}
}

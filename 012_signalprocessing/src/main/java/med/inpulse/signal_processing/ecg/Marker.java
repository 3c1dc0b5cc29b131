package med.inpulse.signal_processing.ecg;

import med.inpulse.signal_processing.exceptions.NativeMemoryException;
import med.inpulse.signal_processing.jni.JNIObject;

/**
 * Native marker tying one wave type to a sample index in the ECG signal.
 */
public class Marker extends JNIObject {

	// Native methods
	
	private native long _init(int type, long sampleIndex);
	private native void _free(long reference);
	
	private native int  _get_type(long reference);
	private native long _get_sample_index(long reference);
	
	// Public methods
	
	/**
	 * Initialize a new empty marker.
	 * @param type Type of the wave to be pointed by the marker.
	 * @param sampleIndex Sample index (position of the marker in the ECG signal).
	 * @throws NativeMemoryException Failed to initialize marker.
	 */
	public Marker(MarkerType type, long sampleIndex) throws NativeMemoryException {
		
		// Negative positions are rejected before any native allocation.
		if(sampleIndex < 0) {
			throw new IllegalArgumentException("Sample index cannot be negative.");
		}
		
		this.reference = this._init(type.getValue(), sampleIndex);
		
		if(reference == 0) {
			throw new NativeMemoryException("Failed to initialize marker.");
		}		
	}

	/**
	 * Wraps an internal known marker reference.
	 * @param reference Internal reference of a marker.
	 */
	public Marker(long reference) {
		super(reference);		
	}

	/**
	 * Free internal reference to native object. Always call this method when you are done using this object to avoid memory leaks.
	 */
	@Override
	public void free() {
		_free(reference);
		reference = 0;
	}
	
	/**
	 * Get marker type.
	 * @return Marker type.
	 */
	public MarkerType getType() {
		
		MarkerType ret = null;

		if(reference != 0) {
			// The native type number is used as an index into values(), which matches only because
			// each constant's value equals its declaration position.
			ret = MarkerType.values()[_get_type(reference)];
		}

		return ret;
	}
	
	/**
	 * Get marker position.
	 * @return Sample index.
	 */
	public long getSampleIndex() {

		// Returns 0 once freed, which cannot be told apart from a real marker at sample 0.
		if(reference != 0) {
			return _get_sample_index(reference);
		}

		return 0;
	}
}

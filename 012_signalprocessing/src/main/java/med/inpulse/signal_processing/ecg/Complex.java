package med.inpulse.signal_processing.ecg;

import med.inpulse.signal_processing.core.NativeCode;
import med.inpulse.signal_processing.exceptions.ItemNotFoundException;
import med.inpulse.signal_processing.exceptions.NativeMemoryException;
import med.inpulse.signal_processing.jni.JNIObject;

/**
 * Native ECG complex, holding at most one marker of each MarkerType.
 */
public class Complex extends JNIObject{

	// Native methods
	
	private native long _init(int order);
	private native void _free(long reference);
	
	private native int  _set_marker(long reference, int type, long sampleIndex);
	private native int  _remove_marker(long reference, int type);
	private native long _get_marker(long reference, int type);
	
	// Public methods
	
	/**
	 * Initialize a new empty complex.
	 * @param order ECG signal order.
	 * @throws NativeMemoryException Failed to initialize complex.
	 */
	public Complex(int order) throws NativeMemoryException {
		
		// Only negative orders are rejected here; any further limits are up to the native side.
		if(order < 0) {
			throw new IllegalArgumentException("Order cannot be negative.");
		}
		
		this.reference = this._init(order);
		
		if(reference == 0) {
			throw new NativeMemoryException("Failed to initialize complex.");
		}		
	}
	
	/**
	 * Wraps an internal known complex reference.
	 * @param reference Internal reference of a complex.
	 */
	public Complex(long reference) {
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
	 * Sets a marker of a given type at a given position.
	 * @param type Marker type.
	 * @param sampleIndex Sample index where to place the marker.
	 * @throws NativeMemoryException Failed to allocate memory for new marker.
	 */
	public void setMarker(MarkerType type, long sampleIndex) throws NativeMemoryException {		
		if(reference != 0) {
			// The enum's numeric value is what the native side expects, not its ordinal.
			int code = _set_marker(reference, type.getValue(), sampleIndex);
			
			switch (code) {
				case NativeCode.LIBSIGPROC_INVALID_SAMPLE_INDEX: {
					throw new IllegalArgumentException("Invalid sample index.");
				}
				case NativeCode.LIBSIGPROC_MEM_ALLOC_ERROR: {
					throw new NativeMemoryException("Failed to allocate memory.");
				}	
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Remove a marker of a given type from the complex.
	 * @param type Marker type.
	 * @throws ItemNotFoundException If the desired marker is not present in the complex.
	 */
	public void removeMarker(MarkerType type) {
		if(reference != 0) {
			int code = _remove_marker(reference, type.getValue());
			
			// Only a missing marker is turned into an exception; other negative codes are ignored.
			if(code == NativeCode.LIBSIGPROC_ITEM_NOT_FOUND) {
				throw new ItemNotFoundException("The marker " + type.toString() + " was not found.");
			}
		}		
	}

	/**
	 * Get the marker of a given type.
	 * @param type Marker type.
	 * @return The desired marker.
	 * @throws ItemNotFoundException If the desired marker is not present in the complex.
	 */
	public Marker getMarker(MarkerType type) {
		
		Marker ret = null;
		
		if(reference != 0) {
			long marker_ref = _get_marker(reference, type.getValue());

			if (marker_ref == 0) {
				throw new ItemNotFoundException("The marker " + type.toString() + " was not found.");
			} else {
				// The returned Marker wraps a native reference held by the complex.
				ret = new Marker(marker_ref);
			}
		}
		
		// Null is returned only when this complex has already been freed.
		return ret;
	}
}

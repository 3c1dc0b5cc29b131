/*
 * Integer status codes returned by native calls: zero means success, and each negative value names
 * a failure that the wrappers turn into an exception.
 */
package med.inpulse.signal_processing.core;

public class NativeCode {

	public static final int
	LIBSIGPROC_SUCCESS                       =  0,
	LIBSIGPROC_GENERIC_ERROR                 = -1,
	LIBSIGPROC_MEM_ALLOC_ERROR               = -2,
	LIBSIGPROC_ITEM_NOT_FOUND                = -3,
	LIBSIGPROC_INPUT_TOO_SHORT               = -4,
	LIBSIGPROC_DETECTION_INPUT_OUT_OF_BOUNDS = -5,
	LIBSIGPROC_INDEX_OUT_OF_BOUNDS           = -6,
	LIBSIGPROC_INVALID_SAMPLE_INDEX          = -7,
	LIBSIGPROC_NOT_CALIBRATED_YET            = -8;
	
}

package med.inpulse.signal_processing.exceptions;

/**
 * Checked exception raised when the native library fails to allocate memory for an object, so
 * callers must handle it explicitly.
 */
public class NativeMemoryException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Without a message, this generic text is used, as the native call gave no detail.
	 */
	public NativeMemoryException() {
		super("Failed to allocate native memory.");
	}

	public NativeMemoryException(final String message) {
		super(message);
	}

	public NativeMemoryException(final String message, final Throwable cause) {
		super(message, cause);
	}

}

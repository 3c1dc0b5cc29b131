package med.inpulse.signal_processing.exceptions;

/**
 * Unchecked, raised when an input handed to the native library is invalid (for example an empty
 * interval); methods that only declare NativeMemoryException may throw it too.
 */
public class InvalidInputException extends RuntimeException {
	/**
	 * A fixed serial version keeps serialized instances readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidInputException() {
		super("Invalid input.");
	}

	public InvalidInputException(final String message) {
		super(message);
	}

	public InvalidInputException(final String message, final Throwable cause) {
		super(message, cause);
	}

}

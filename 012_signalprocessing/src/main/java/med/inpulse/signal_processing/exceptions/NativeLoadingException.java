/*
 * Checked exception for a failure to load the native library, with a fixed default message or a
 * caller-given message and cause.
 */
package med.inpulse.signal_processing.exceptions;

public class NativeLoadingException extends Exception {
	private static final long serialVersionUID = 1L;

	public NativeLoadingException() {
		super("Error laoding native library.");
	}

	public NativeLoadingException(final String message) {
		super(message);
	}

	public NativeLoadingException(final String message, final Throwable cause) {
		super(message, cause);
	}

}

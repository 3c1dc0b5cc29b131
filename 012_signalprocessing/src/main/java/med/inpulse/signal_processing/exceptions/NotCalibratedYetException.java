/*
 * Unchecked exception signalling that a calibration step must run first, so callers need not
 * declare it.
 */
package med.inpulse.signal_processing.exceptions;

public class NotCalibratedYetException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotCalibratedYetException() {
		super("Calibration step required.");
	}

	public NotCalibratedYetException(final String message) {
		super(message);
	}

	public NotCalibratedYetException(final String message, final Throwable cause) {
		super(message, cause);
	}

}

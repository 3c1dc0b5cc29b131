package med.inpulse.signal_processing.exceptions;

/**
 * Unchecked, raised when a requested item (for example a marker of a complex) is not present.
 */
public class ItemNotFoundException extends RuntimeException {
	/**
	 * A fixed serial version keeps serialized forms compatible between builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	public ItemNotFoundException() {
		super("Item not found.");
	}

	public ItemNotFoundException(final String message) {
		super(message);
	}

	public ItemNotFoundException(final String message, final Throwable cause) {
		super(message, cause);
	}

}

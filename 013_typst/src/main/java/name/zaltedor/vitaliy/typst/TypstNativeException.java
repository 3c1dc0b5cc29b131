package name.zaltedor.vitaliy.typst;

import java.io.Serial;

/**
 * Thrown when the native crossing fails unexpectedly.
 *
 * <p>Subclass of {@link TypstException}, not {@link TypstEngineException}.
 */
public class TypstNativeException extends TypstException {

    /**
     * Because this class is not an engine exception, a catch block for engine exceptions does not
     * catch it; callers wanting both must catch the common base type.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new native-level exception.
     *
     * @param message the exception detail message
     */
    public TypstNativeException(String message) {
        super(message);
    }

    /**
     * Creates a new native-level exception with a cause.
     *
     * @param message the exception detail message
     * @param cause   the underlying cause
     */
    public TypstNativeException(String message, Throwable cause) {
        super(message, cause);
    }
}

package name.zaltedor.vitaliy.typst;

import java.io.Serial;

/**
 * Thrown when the Typst engine fails.
 */
public class TypstEngineException extends TypstException {

    /**
     * The version is fixed at 1, so adding or removing serializable fields later makes earlier
     * serialized forms incompatible unless this value is changed on purpose.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new engine-level exception.
     *
     * @param message the exception detail message
     */
    public TypstEngineException(String message) {
        super(message);
    }

    /**
     * Creates a new engine-level exception with a cause.
     *
     * @param message the exception detail message
     * @param cause   the underlying cause
     */
    public TypstEngineException(String message, Throwable cause) {
        super(message, cause);
    }
}

package name.zaltedor.vitaliy.typst;

import java.io.Serial;

/**
 * Base of the binding's exceptions ({@link TypstEngineException}, {@link TypstNativeException}).
 *
 * <p>Stand-in: this class of the Typst binding is not in the repository and not served by any
 * registry; written here from its subclasses, which call only these two constructors. It stays in
 * this module, beside its subclasses, because they cannot compile without it, while the engine
 * stand-in ({@code stubs/typst}) builds on this module.
 */
public class TypstException extends RuntimeException {

    /**
     * An explicit serial version keeps the serialized form from depending on a computed default.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * @param message the exception detail message
     */
    public TypstException(String message) {
        super(message);
    }

    /**
     * @param message the exception detail message
     * @param cause   the underlying cause
     */
    public TypstException(String message, Throwable cause) {
        // The cause keeps the underlying failure in the stack trace.
        super(message, cause);
    }
}

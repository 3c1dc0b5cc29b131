package name.zaltedor.vitaliy.typst;

import java.io.Serial;

/**
 * Thrown when a package import cannot be resolved.
 */
public class TypstPackageNotFoundException extends TypstEngineException {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception describing a missing package.
     *
     * @param namespace the package namespace, e.g. {@code "preview"}
     * @param name      the package name
     * @param version   the package version
     */
    public TypstPackageNotFoundException(String namespace, String name, String version) {
        // With namespace "preview", name "foo" and version "1.0" this reads "Package not found:
        // @preview/foo:1.0"; null arguments appear as the text "null".
        super("Package not found: @%s/%s:%s".formatted(namespace, name, version));
    }

    /**
     * Creates an exception with an arbitrary detail message.
     *
     * @param message the exception detail message
     */
    public TypstPackageNotFoundException(String message) {
        // Being an engine exception, this is also caught by any handler for engine failures.
        super(message);
    }
}

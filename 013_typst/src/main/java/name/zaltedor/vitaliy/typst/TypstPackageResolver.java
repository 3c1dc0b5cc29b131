package name.zaltedor.vitaliy.typst;

import java.io.IOException;

/**
 * A function that resolves a Typst package, given its namespace, name and
 * version, to raw bytes.
 */
@FunctionalInterface
public interface TypstPackageResolver {

    /**
     * Resolves a package by namespace, name, and version.
     *
     * @param namespace the package namespace, e.g. {@code "preview"}
     * @param name      the package name
     * @param version   the package version
     * @return the raw bytes of the package
     * @throws IOException if the package cannot be obtained
     */
    byte[] resolve(String namespace, String name, String version) throws IOException;
}

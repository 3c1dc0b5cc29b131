package name.zaltedor.vitaliy.typst;

import java.io.Serializable;

/**
 * A diagnostic message produced during compilation — an error or a warning,
 * optionally with a hint.
 *
 * <p>A non-null {@code hint} augments the main message, typically with a
 * suggestion for how to fix the issue.
 *
 * @param severity error or warning
 * @param message  the diagnostic message
 * @param file     source file that triggered the diagnostic
 * @param line     line number
 * @param column   column number
 * @param hint     fix suggestion
 */
public record TypstDiagnostic(Severity severity, String message, String file, int line, int column, String hint)
        implements Serializable {

    /** Severity levels of a diagnostic. */
    public enum Severity {
        /**
         * Only these two levels exist, so anything switching on severity covers every case with
         * ERROR and WARNING; adding a level breaks such exhaustive switches.
         */
        ERROR, WARNING
    }
}

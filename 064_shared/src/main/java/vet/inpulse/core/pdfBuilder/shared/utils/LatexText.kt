/*
 * Builds LaTeX inline-math strings, skipping a blank subscript or superscript. For example, "x"
 * with subscript "1" and superscript "2" gives "$x_{1}^{2}$".
 */
package vet.inpulse.core.pdfBuilder.shared.utils

fun String.toLatexMathModeText(
    subscript: String = "",
    superscript: String = "",
): String = buildString {
    append("$")
    append("$this")
    if (subscript.isNotBlank()) {
        append("_{$subscript}")
    }
    if (superscript.isNotBlank()) {
        append("^{$superscript}")
    }
    append("$")
}

/**
 * With subscript "1", this yields "$\alpha_{1}$".
 */
fun String.Companion.getLatexAlphaSymbol(
    subscript: String = "",
    superscript: String = "",
): String = "\\alpha".toLatexMathModeText(
    subscript = subscript,
    superscript = superscript,
)

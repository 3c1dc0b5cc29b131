// Stand-in for the Typst binding's compilation error (not served anywhere reachable): thrown by
// TypstTemplate.renderPdf when the document does not compile, with Typst's diagnostics.
package name.zaltedor.vitaliy.typst

class TypstCompilationException(
    message: String,
    val diagnostics: List<TypstDiagnostic>,
) : TypstEngineException(message)

/*
 * Wraps a view model as a one-argument callable that passes an okio Path to generateReportPdf, so
 * UI code can hand the chosen output location straight to the view model.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import okio.Path
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

// Bound reference to EcgAnalysisViewModel.generateReportPdf
internal class GenerateReportPdfReference(
    receiver: EcgAnalysisViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    EcgAnalysisViewModel::class.java,
    "generateReportPdf",
    "generateReportPdf(Lokio/Path;)V",
    0
), Function1<Path, Unit> {
    override fun invoke(p0: Path) {
        (receiver as EcgAnalysisViewModel).generateReportPdf(p0)
    }
}

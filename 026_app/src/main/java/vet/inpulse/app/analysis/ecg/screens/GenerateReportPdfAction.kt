/*
 * Function value that passes an okio output Path to the view model's generateReportPdf.
 */
package vet.inpulse.app.analysis.ecg.screens

import okio.Path
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

internal class GenerateReportPdfAction(
    private val viewModel: EcgAnalysisViewModel,
) : (Path) -> Unit {
    override fun invoke(outputPath: Path) {
        viewModel.generateReportPdf(outputPath)
    }
}

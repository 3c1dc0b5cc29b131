/*
 * Wraps the view model as a (String) -> Unit callback that passes each comments string to
 * updateComments.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

class UpdateCommentsRef(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : (String) -> Unit {
    override fun invoke(comments: String) = viewModel.updateComments(comments)
}

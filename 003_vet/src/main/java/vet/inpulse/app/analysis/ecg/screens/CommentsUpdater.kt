/*
 * Wraps the conclusion view model as a (String) -> Unit callback that forwards each comment text
 * unchanged to updateComments.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

internal class CommentsUpdater(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : (String) -> Unit {
    override fun invoke(comments: String) {
        viewModel.updateComments(comments)
    }
}

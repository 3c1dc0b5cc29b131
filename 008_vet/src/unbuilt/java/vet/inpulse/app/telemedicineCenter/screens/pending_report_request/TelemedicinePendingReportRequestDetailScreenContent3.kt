/*
 * Connects the pending report request view model to an extended floating action button. The button
 * collapses while isDownloading is true, and StartAnalysisFabContent supplies its label.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import vet.inpulse.app.shared.views.lotties.ExtendedFAB
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel

@Composable
internal fun StartAnalysisFab(
    viewModel: TelemedicinePendingReportRequestDetailViewModel,
    isDownloading: State<Boolean>
) = ExtendedFAB(
    onClick = remember(viewModel) {
        // The bound startAnalysis reference is remembered per view model, so the button keeps a
        // stable click callback across recompositions.
        viewModel::startAnalysis
    },
    expanded = !isDownloading.value,
    text = {
        StartAnalysisFabContent(
            isDownloading = isDownloading
        )
    }
)

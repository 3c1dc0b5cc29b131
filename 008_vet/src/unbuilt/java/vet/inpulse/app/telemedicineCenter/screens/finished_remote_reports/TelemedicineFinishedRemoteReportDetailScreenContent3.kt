/*
 * Shows the extended floating action button that opens the analysis, with its visibility and inner
 * content both driven by the shared isDownloading state. Clicks go straight to the view model's
 * openAnalysis, and the drawing of the button's inside is handed to
 * TelemedicineFinishedRemoteReportDetailScreenContent32 with the same state.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import vet.inpulse.app.shared.views.lotties.ExtendedFAB
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportDetailViewModel

internal class TelemedicineFinishedRemoteReportDetailScreenContent3(
    private val viewModel: TelemedicineFinishedRemoteReportDetailViewModel,
    private val isDownloading: State<Boolean>
) {

    @Composable
    @Suppress("FunctionName")
    operator fun invoke() {
        // The function reference is created once per view model, so onClick keeps the same
        // identity across recompositions.
        val onOpenAnalysis = remember(viewModel) {
            viewModel::openAnalysis
        }

        // open report button
        ExtendedFAB(
            onClick = onOpenAnalysis,
            visible = !isDownloading.value,
            content = {
                TelemedicineFinishedRemoteReportDetailScreenContent32(isDownloading)
                    .invoke(this)
            }
        )

    }

}

/*
 * Shows an animated "Export image" floating button on the ECG report charts screen. Clicking it
 * passes a path callback to the platform export helper, which hands it a path, and the view model
 * then saves the selected report page as an image there. The button is shown only while the
 * export-allowed state is true.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import kotlinx.coroutines.CoroutineScope
import okio.Path
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPageImageState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.util.perPlatformExportImage

@Composable
internal fun EcgAnalysisReportChartsScreen.ContentExportImageButton(
    canExportImageState: State<Boolean>,
    settings: InpulseSettings,
    scope: CoroutineScope,
    pagesState: State<List<EcgReportPageImageState>>,
    selectedPageIndexState: State<Int?>,
    viewModel: EcgAnalysisReportChartsViewModel,
) {

    // These delegated locals read their State each time they are accessed, so the click callback
    // gets the page list and selection as they are when the path arrives.
    val canExportImage by canExportImageState
    val pages by pagesState
    val selectedPageIndex by selectedPageIndexState

    // Flipping canExportImage animates between the button and empty content.
    AnimatedContent(targetState = canExportImage) { enabled ->

        if (enabled) {

            ExtendedFloatingActionButton(
                onClick = {

                    perPlatformExportImage(
                        settings,
                        scope,
                        "image",
                        {},
                        {},
                        { path: Path ->

                            // Falls back to the first page when no page is selected
                            val selectedPage = pages.getOrNull(index = selectedPageIndex ?: 0)
                            // Only a Generated status carries data to save, so any other status or
                            // an index past the list end makes this null and nothing is saved.
                            val generated = selectedPage?.status as? EcgReportPdfStatus.Generated

                            if (generated != null) {
                                viewModel.saveAsImage(generated.data, path)
                            }

                        },
                    )

                },
            ) {

                Text(text = "Export image")

            }

        }

    }

}

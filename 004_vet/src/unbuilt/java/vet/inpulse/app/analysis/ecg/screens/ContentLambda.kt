/*
 * Acts as a composable function object that shows an extended floating action button for exporting
 * the selected report page as an image. The button is only present while canExportImage is true,
 * and AnimatedContent animates it in and out. A click starts the platform export with the prefix
 * "image". Once the export callback receives a destination path, it saves the selected page's
 * generated bitmap there through the view model. The constructor takes State holders rather than
 * plain values, so each click reads the pages and selection as they are at that moment.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import okio.Path
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel
import vet.inpulse.app.generated.resources.Res
import vet.inpulse.app.generated.resources.button_export_image
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.app.util.perPlatformExportImage

internal class ContentLambda(
    private val canExportImage: State<Boolean>,
    private val settings: InpulseSettings,
    private val scope: CoroutineScope,
    private val pages: State<List<EcgReportState.PageAsImage>>,
    private val selectedPageIndex: State<Int?>,
    private val viewModel: EcgAnalysisReportChartsViewModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When the target state is false the content block draws nothing, so the button
        // disappears.
        AnimatedContent(
            targetState = canExportImage.value
        ) { isOnExportImageTab ->
            if (isOnExportImageTab) ExtendedFloatingActionButton(
                onClick = remember(settings, scope, pages, selectedPageIndex, viewModel) {
                    {
                        // A null selection falls back to page 0, and an index past the end gives
                        // null through getOrNull. For example, index 5 with 3 pages saves nothing.
                        perPlatformExportImage(
                            settings = settings,
                            scope = scope,
                            prefix = "image",
                            onStarted = {},
                            onFinished = {},
                            { path: Path ->
                                val selectedPage: EcgReportState.PageAsImage? =
                                    pages.value.getOrNull(
                                        selectedPageIndex.value
                                            ?: 0
                                    )
                                // Only a page that has finished rendering can be saved
                                val status: EcgReportState.Status = selectedPage?.status ?: return@perPlatformExportImage
                                // Any status other than Generated returns without writing to the
                                // path.
                                if (status !is EcgReportState.Status.Generated) return@perPlatformExportImage
                                // The smart cast from the check above allows data to be read here.
                                val bitmap = status.data
                                viewModel.saveAsImage(bitmap, path)
                            }
                        )
                    }
                },
                content = { Text(stringResource(Res.string.button_export_image)) }
            )
        }
    }
}

/*
 * Displays the chart pages of one analysis's report and lets the user export the selected page as
 * an image. A view model, injected with the analysis id, supplies three state flows: the list of
 * pages, the selected page and a saving flag. The page list and the selection go to
 * PdfAnalysisView, together with four view-model callbacks that drive page selection, generation
 * and disposal. An export button is placed in the shared fab slot and is shown only for a
 * generated page that is not the cover. While an image is being saved, an overlay with text and a
 * spinner covers the viewer, and the fab slot is cleared when the screen leaves composition.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.saving_image
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel
import vet.inpulse.app.analysis.ecg.views.pdf.PdfAnalysisView
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.utils.FabState
import vet.inpulse.app.shared.utils.LocalFabState
import vet.inpulse.app.util.perPlatformExportImage
import kotlin.uuid.Uuid

class EcgAnalysisReportChartsScreen(val analysisId: Uuid) : Screen {
    @Composable
    override fun Content() {
        // The analysis id is passed as the injection parameter, so the view model is resolved for
        // this screen's own analysis.
        val viewModel = koinInject<EcgAnalysisReportChartsViewModel> { parametersOf(analysisId) }
        val settings = koinInject<InpulseSettings>()

        val reportPdfFiles by viewModel.pdfSinglePages.collectAsState()
        val reportSelectedFile by viewModel.selectedPage.collectAsState()
        val savingImage by viewModel.savingImage.collectAsState()

        // Only generated pages other than the cover can be exported as an image
        val canExport by remember(reportSelectedFile) {
            derivedStateOf {
                val v = reportSelectedFile
                // A null selection fails the status check, so no page selected means no button. A
                // cover page stays excluded even when it is generated.
                v !is EcgReportPageViewState.CoverPage && (v?.status is EcgReportPageViewState.Status.Generated)
            }
        }

        val scope = rememberCoroutineScope()
        val fabState = LocalFabState.currentOrThrow
        // setFab is called on every recomposition of Content, so the lambda it receives always
        // captures the current selection and canExport.
        fabState.setFab {
            // Animates between the button and nothing whenever canExport flips.
            AnimatedContent(canExport) {
                if (it)
                    ExtendedFloatingActionButton(
                        onClick = {
                            perPlatformExportImage(
                                settings,
                                scope,
                                "image",
                                {},
                                {},
                                { path ->
                                    val report = reportSelectedFile?.status
                                    // The status is read again at click time rather than trusting
                                    // canExport, because only the Generated status carries
                                    // pageImages.
                                    if (report is EcgReportPageViewState.Status.Generated) {
                                        // Only the first image of the selected page is saved, to
                                        // the path chosen through the platform export flow.
                                        viewModel.saveAsImage(report.pageImages.first(), path)
                                    }
                                }
                            )
                        }
                    ) {
                        Text("")
                    }
            }
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {

            // The callbacks are passed by position, so their order must match PdfAnalysisView's
            // parameter order.
            PdfAnalysisView(
                Modifier.fillMaxSize(),
                reportPdfFiles, reportSelectedFile,
                viewModel::setCurrentReoprtPageIndex,
                viewModel::generateReportPage,
                viewModel::disposeReportPage,
                viewModel::setReportPage
            )


            // Declared after the viewer inside the same Box, so the overlay draws on top of it
            // while saving.
            if (savingImage) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {

                        val text = stringResource(Res.string.saving_image)
                        Text(text = text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                        CircularProgressIndicator()
                    }
                }
            }
        }

        // Keyed on Unit, the effect is set up once. Disposal empties the fab slot so the export
        // button does not remain on the next screen.
        DisposableEffect(Unit) {
            onDispose {
                fabState.setFab {}
            }
        }
    }
}

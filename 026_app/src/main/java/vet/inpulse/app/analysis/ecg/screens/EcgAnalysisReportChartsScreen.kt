/*
 * Shows the chart pages of an ECG analysis report as PDF previews and lets the user save the
 * selected page as an image. Content pulls a chart view model and an analysis view model for the
 * same analysisId, collects their flows as Compose state and hands the page list, the selection
 * and the page callbacks to PdfAnalysisView. An export button goes into the shared floating-button
 * slot only while the selected page is a generated, non-cover page. A saving overlay follows the
 * savingImage flow, and the slot is cleared when the screen leaves composition.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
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
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.save
import zalnenex.app.generated.resources.saving_image
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel
import vet.inpulse.app.analysis.ecg.views.pdf.PdfAnalysisView
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage.CoverPage
import vet.inpulse.app.shared.utils.LocalFabState
import vet.inpulse.app.util.perPlatformExportImage
import vet.inpulse.app.util.suggestedFileName

/**
 * A navigation screen whose only input is the analysis id, passed on to both injected view models.
 */
class EcgAnalysisReportChartsScreen(val analysisId: Uuid) : Screen {
    @Composable
    override fun Content() {
        // Both view models receive analysisId as a Koin parameter, so the chart pages and the
        // record infos belong to the same analysis.
        val viewModel: EcgAnalysisReportChartsViewModel =
            koinInject { parametersOf(analysisId) }
        val analysisViewModel: EcgAnalysisViewModel = koinInject { parametersOf(analysisId) }
        val settings: InpulseSettings = koinInject()

        val pages by viewModel.imagePageStates.collectAsState()
        val selectedPageIndex by viewModel.selectedPageIndex.collectAsState()
        val savingImage by viewModel.savingImage.collectAsState()

        val recordInfos by analysisViewModel.recordInfosViewState.collectAsState()

        // Keyed on pages and selectedPageIndex so it is rebuilt when either changes. A null
        // selection falls back to index 0, and an out-of-range index yields a null page, which
        // fails the Generated check. For example, an empty page list or a selected cover page
        // gives false, which hides the button.
        val selectedPageCanBeRendered by remember(pages, selectedPageIndex) {
            derivedStateOf {
                val p = pages.getOrNull(selectedPageIndex ?: 0)
                p?.viewPage !is CoverPage && p?.status is EcgReportPdfStatus.Generated
            }
        }

        val coroutineScope = rememberCoroutineScope()
        // Resolved here because stringResource is composable and cannot be called from the onClick
        // lambda below.
        val recordString = stringResource(Res.string.ecg_record)

        val fabState = LocalFabState.currentOrThrow
        // setFab is called on every recomposition, replacing the slot content with a lambda that
        // sees the latest state values.
        fabState.setFab {
            // Animates between showing the button and showing nothing when the selected page
            // becomes exportable or stops being so.
            AnimatedContent(selectedPageCanBeRendered) { canExport ->
                if (canExport) {
                    // The file name is built from the record string, the reference code, the
                    // patient name and the record date, with an "_image" suffix added. The picker
                    // open and close callbacks do nothing here.
                    ExtendedFloatingActionButton(
                        onClick = {
                            val suggestedFileName = suggestedFileName(
                                recordString,
                                recordInfos.refCode,
                                recordInfos.patientInfos.name,
                                recordInfos.recordDate
                            )
                            perPlatformExportImage(
                                inpulseSettings = settings,
                                pickerScope = coroutineScope,
                                suggestedName = "${suggestedFileName}_image",
                                onOpenFilePicker = {},
                                onCloseFilePicker = {},
                                onExportImage = { outputPath ->
                                    // The page is read again when the file is chosen, so a page
                                    // that stopped being generated meanwhile exports nothing.
                                    val p = pages.getOrNull(selectedPageIndex ?: 0)
                                    val generatedPdf = (p?.status as? EcgReportPdfStatus.Generated)?.data
                                    if (generatedPdf != null) {
                                        viewModel.saveAsImage(generatedPdf, outputPath)
                                    }
                                }
                            )
                        },
                    ) {
                        Icon(Icons.Default.Image, contentDescription = null)
                        Text(stringResource(Res.string.save))
                    }
                }
            }
        }

        // The overlay is placed after PdfAnalysisView in the same Box, so it draws on top of the
        // pages.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            PdfAnalysisView(
                modifier = Modifier.fillMaxSize(),
                pages = pages,
                selectedPageIndex = selectedPageIndex,
                onTryAgainRequest = viewModel::tryGeneratePageAgain,
                onPdfItemSelected = viewModel::selectPage,
                onPdfFileDeleteRequest = viewModel::deletePage,
                onMovePdfPageRequest = viewModel::movePage,
            )
            // Tied only to the savingImage flow, so the overlay stays up for as long as the view
            // model reports that a save is running.
            if (savingImage) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = stringResource(Res.string.saving_image),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        CircularProgressIndicator()
                    }
                }
            }
        }

        // Keyed on Unit, so the effect is registered once. On disposal it empties the shared slot
        // so the export button does not stay on the next screen.
        DisposableEffect(Unit) { onDispose { fabState.setFab(null) } }
    }
}

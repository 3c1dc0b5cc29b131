/*
 * A Voyager screen that shows an ECG analysis report's pages through PdfAnalysisView, with a busy
 * overlay while an image is being saved. Content gets a per-analysis view model and the settings
 * from Koin, then collects the view model's page list, selected index and saving flag as Compose
 * state. From these it works out whether the current page can be exported, and that flag feeds the
 * floating action button it installs into the shared LocalFabState. The button is removed again
 * when the screen leaves composition.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.saving_image

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel
import vet.inpulse.app.analysis.ecg.views.pdf.PdfAnalysisView
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.utils.LocalFabState

class EcgAnalysisReportChartsScreen(
    val analysisId: Uuid
) : Screen {
    @Composable
    override fun Content() {
        // The analysis id is handed to the view model's Koin definition as its parameter.
        val viewModel: EcgAnalysisReportChartsViewModel = koinInject { parametersOf(analysisId) }
        val settings = koinInject<InpulseSettings>()

        val pages by viewModel.imagePageStates.collectAsState()
        val pageIndex by viewModel.selectedPageIndex.collectAsState()
        val savingImage by viewModel.savingImage.collectAsState()
        // Images can only be exported from generated pages other than the cover
        val exportImage by remember(pages, pageIndex) {
            derivedStateOf {
                // A null index falls back to the first page, and getOrNull gives null for an empty
                // list or an index past the end. In that case the status check fails, so the
                // result is false. For example, with no pages and a null index, pdfPage is null
                // and exportImage is false.
                val pdfPage = pages.getOrNull(pageIndex ?: 0)
                pdfPage?.viewPage !is EcgReportViewPage.CoverPage && pdfPage?.status is EcgReportPdfStatus.Generated
            }
        }
        val scope = rememberCoroutineScope()
        val fabState = LocalFabState.currentOrThrow
        // This runs on every recomposition, so the button lambda always captures the current
        // exportImage, pages and index.
        fabState.setFab {
            FabItems(exportImage, settings, scope, pages, pageIndex, viewModel)
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            PdfAnalysisView(
                modifier = Modifier.fillMaxSize(),
                pagesState = pages,
                pageIndex = pageIndex,
                onLoadPdf = remember(viewModel) { viewModel::loadPdf },
                onSelectPage = remember(viewModel) { viewModel::tryToSelectPage },
                onBack = remember(viewModel) { viewModel::back },
                onShowSettings = remember(viewModel) { viewModel::goToConfig }
            )
            // Drawn after PdfAnalysisView inside the same Box, so the message and spinner appear
            // on top of the pages.
            if (savingImage) {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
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
        // The Unit key runs this effect only once. On dispose it clears the button, so this
        // screen's button does not linger after the screen leaves.
        DisposableEffect(Unit) {
            onDispose {
                fabState.setFab(null)
            }
        }
    }
}

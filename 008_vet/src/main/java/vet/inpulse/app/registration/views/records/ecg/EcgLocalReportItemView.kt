/*
 * Shows a saved ECG report as a card whose layout adapts to the card's own measured width. The
 * card turns the PDF export state and the download inputs into a button status and two busy flags.
 * It records its width in dp whenever its size changes. An animated switch then shows the compact
 * or wide form of the shared report content. That content gets the strings repository, the report
 * fields, the callbacks and the flags.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import vet.inpulse.app.registration.screens.records.ecg.asButtonStatus
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.repository.StringsRepository
import androidx.compose.runtime.rememberUpdatedState

/**
 * Stacks a muted title above its value; long values are cut to five lines with an ellipsis.
 */
@Composable
fun ReportItemSectionView(modifier: Modifier = Modifier, title: String, value: String) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun EcgLocalReportItemView(
    modifier: Modifier,
    reportDate: Long,
    responsible: String?,
    comments: String?,
    conclusion: String?,
    isDownloadingRecordData: Boolean,
    analysisDownloadProgress: SyncDownloadProgress?,
    isSelectingPdfPath: Boolean,
    pdfExportState: ButtonState?,
    onOpenAnalysisRequest: () -> Unit,
    onGeneratePdfRequest: () -> Unit,
    onDeleteAnalysisRequest: () -> Unit
) {

    // Resolved from Koin and only passed down, so the content can look up its display strings.
    val stringsRepository: StringsRepository = koinInject()

    // Recomputed only when the export state changes; a null export state shows the button as IDLE.
    val buttonStatus = remember(pdfExportState) {
        pdfExportState?.asButtonStatus() ?: ButtonStatus.IDLE
    }

    val enableExportButton by remember(buttonStatus, isSelectingPdfPath) {
        derivedStateOf {
            pdfExportState == ButtonState.InProgress && !isSelectingPdfPath
        }
    }

    // True only while the export state is InProgress; it is passed down wrapped in
    // rememberUpdatedState.
    val isGenerating by remember(pdfExportState, enableExportButton) {
        derivedStateOf {
            pdfExportState is ButtonState.InProgress
        }
    }
    // Busy when record data is downloading or the analysis download is Preparing or Downloading; a
    // null progress with the flag false gives false.
    val isDownloading by remember(isDownloadingRecordData, analysisDownloadProgress) {
        derivedStateOf {
            isDownloadingRecordData || analysisDownloadProgress is SyncDownloadProgress.Downloading ||
                    analysisDownloadProgress is SyncDownloadProgress.Preparing
        }
    }

    // Starts at 0 dp, so before the first measurement the card counts as narrower than 380 dp and
    // opens in the compact layout.
    var totalWidth by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current

    // Keyed on density so the pixel-to-dp conversion stays correct; at density 2, an 800 px wide
    // card becomes 400 dp and gets the wide layout.
    val sizeChanged = remember(density) {
        { size: IntSize -> with(density) { totalWidth = size.width.toDp() } }
    }

    // Size is read from the card itself, after the caller's modifier, so the width reflects
    // whatever constraints the caller applies.
    ElevatedCard(modifier = modifier
        .onSizeChanged(sizeChanged)) {
        // Children are right-aligned with 8 dp between them, inside 16 dp side padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 16.dp,
                    vertical = 8.dp
                ),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {

            // Uses the compact layout while the card is narrower than 380dp
            AnimatedContent(targetState = totalWidth < 380.dp) { isCompact ->
                EcgLocalReportItemAnimatedContent(
                    stringsRepository,
                    reportDate,
                    responsible,
                    comments,
                    conclusion,
                    onOpenAnalysisRequest,
                    onDeleteAnalysisRequest,
                    buttonStatus,
                    onGeneratePdfRequest,
                    rememberUpdatedState(isDownloading),
                    rememberUpdatedState(isGenerating),
                ).invoke(this, isCompact)
            }
        }
    }
}

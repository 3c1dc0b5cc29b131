/*
 * Shows a one-line status row for ECG report PDF building: a spinner with a label while the PDF is
 * being generated, or an error icon with a localized cause when it fails. A derived flag marks
 * whether anything should be visible, and AnimatedContent animates between the visible and hidden
 * cases. The content itself is chosen directly from the given state, and every other state draws
 * nothing.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cause_text
import zalnenex.app.generated.resources.failed_to_build_ecg_pdf_no_data
import zalnenex.app.generated.resources.failed_to_generate_pdf
import zalnenex.app.generated.resources.failed_to_load_exam_info
import zalnenex.app.generated.resources.failed_to_merge_pdf_files
import zalnenex.app.generated.resources.generating_pdf
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.BuildEcgReportPdfResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState

@Composable
fun EcgAnalysisPdfStateView(
    pdfState: EcgReportPdfState?
) {
    // The flag is rebuilt whenever pdfState changes. It is true only for Generating or an Error,
    // so Idle, Generated and null give false.
    val showContent by remember(pdfState) {
        derivedStateOf { pdfState is EcgReportPdfState.Error || pdfState == EcgReportPdfState.Generating }
    }

    // The animation is keyed on the boolean, not on the state. Going from Generating to Error
    // keeps the target true, so the row updates in place without a transition. Going from
    // Generating to Generated flips it to false, which animates the row away.
    AnimatedContent(
        targetState = showContent,
    ) {
        when(pdfState) {
            EcgReportPdfState.Generating -> {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 18dp spinner keeps the indicator close to the height of the bodyMedium
                    // label beside it.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp)
                    )
                    Text(
                        text = stringResource(Res.string.generating_pdf),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            is EcgReportPdfState.Error -> {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.SyncProblem,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.error,
                    )
                    // Because this when is used as an expression, it must cover every result
                    // value. Adding a new kind of BuildEcgReportPdfResult means adding a message
                    // here.
                    val message = when (pdfState.result) {
                        BuildEcgReportPdfResult.Error.FailedToGeneratePages -> stringResource(Res.string.failed_to_generate_pdf)
                        BuildEcgReportPdfResult.Error.FailedToLoadAnalysis -> stringResource(Res.string.failed_to_load_exam_info)
                        BuildEcgReportPdfResult.Error.FailedToMergePages -> stringResource(Res.string.failed_to_merge_pdf_files)
                        BuildEcgReportPdfResult.Error.NoEcgLeadData -> stringResource(Res.string.failed_to_build_ecg_pdf_no_data)
                        // A Success carried by an Error state has no cause of its own; its message is shown.
                        BuildEcgReportPdfResult.Success -> pdfState.message
                    }
                    // For NoEcgLeadData, the text is the cause label, then ": ", then the no-data
                    // message.
                    Text(
                        text = stringResource(Res.string.cause_text) + ": " + message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // These states render nothing, which matches the flag being false for them.
            EcgReportPdfState.Idle, is EcgReportPdfState.Generated, null -> {}
        }
    }

}

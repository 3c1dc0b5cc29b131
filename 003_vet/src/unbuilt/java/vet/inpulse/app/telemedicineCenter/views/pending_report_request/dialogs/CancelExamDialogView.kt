/*
 * Shows a modal dialog where the user picks a reason for cancelling a telemedicine report request
 * and may add a comment, then passes both to the caller. The selected reason and the comment text
 * are local Compose state. A derived validity flag combines them with commentMinimumLength; it
 * enables the confirm button and decides whether the length hint appears. Confirming calls only
 * onCancelRequest, so closing the dialog after a cancel is up to the caller. The close icon, the
 * cancel button and a dismissal outside the dialog all call onDismissRequest.
 */
package vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.cancel_comment_length_message
import zalnenex.app.generated.resources.cancel_sugested_by_requestor
import zalnenex.app.generated.resources.insufficient_signal_quality_to_report
import zalnenex.app.generated.resources.ok
import zalnenex.app.generated.resources.other_reason
import vet.inpulse.app.shared.views.InpElevatedButton
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import org.jetbrains.compose.resources.stringResource

/**
 * commentMinimumLength is checked only when OTHER_REASON is selected; the other reasons accept any
 * comment, including an empty one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CancelExamDialogView(
    commentMinimumLength: Int,
    onCancelRequest: (TelemedicineReportRequestCancelReason, String) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Starts as null, so no radio button is selected and the confirm button stays disabled until
    // the user picks a reason.
    var reason by remember { mutableStateOf<TelemedicineReportRequestCancelReason?>(null) }
    var comment by remember { mutableStateOf<String>("") }
    // Keyed on reason and comment, so the derived flag is rebuilt whenever either changes;
    // commentMinimumLength is not a key.
    val cancelCommentIsValid by remember(reason, comment) {
        derivedStateOf {
            // Example with commentMinimumLength 10: OTHER_REASON with a 9-character comment gives
            // false and with 10 characters gives true. BAD_QUALITY with an empty comment gives
            // true, and null gives false.
            when(reason) {
                TelemedicineReportRequestCancelReason.OTHER_REASON -> comment.length >= commentMinimumLength
                TelemedicineReportRequestCancelReason.BAD_QUALITY -> true
                TelemedicineReportRequestCancelReason.CANCELED_BY_REQUESTOR -> true
                null, TelemedicineReportRequestCancelReason.UNKNOWN -> false
            }
        }
    }
    // The same scroll state drives the card's verticalScroll and the scrollbar adapter, so the
    // scrollbar tracks the card's content.
    val scrollState = rememberScrollState()
    val scrollbarAdapter = inpRememberScrollbarAdapter(scrollState)
    Dialog(onDismissRequest = onDismissRequest) {
        // The Box lets the scrollbar sit over the card's right edge instead of being laid out
        // beside it.
        Box(contentAlignment = Alignment.Center) {
            ElevatedCard(
                modifier = Modifier.testTag("cancelExamDialog")
                    .verticalScroll(scrollState),
                shape = MaterialTheme.shapes.medium,
            ) {
                TopAppBar(
                    title = { Text("Dialog Title") },
                    navigationIcon = {IconButton(onDismissRequest) { Icon(Icons.Default.Close, null)} }
                )
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // UNKNOWN is filtered out, so the user sees one radio row for each of the
                    // remaining reasons, in the enum's declaration order.
                    for(item in TelemedicineReportRequestCancelReason.entries
                        .filter { it != TelemedicineReportRequestCancelReason.UNKNOWN }
                    ) {
                        val reasonText = when(item) {
                            TelemedicineReportRequestCancelReason.OTHER_REASON -> stringResource(Res.string.other_reason)
                            TelemedicineReportRequestCancelReason.BAD_QUALITY -> stringResource(Res.string.insufficient_signal_quality_to_report)
                            TelemedicineReportRequestCancelReason.CANCELED_BY_REQUESTOR -> stringResource(Res.string.cancel_sugested_by_requestor)
                            // This branch exists only to make the when exhaustive; the filter
                            // above means it is never reached.
                            TelemedicineReportRequestCancelReason.UNKNOWN -> error("Unreachable code")
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // Every radio button carries the same test tag, so tests have to tell
                            // them apart by position.
                            RadioButton(
                                selected = reason == item,
                                onClick = { reason = item },
                                modifier = Modifier.testTag("cancelExamReasonRadioButton"),
                            )
                            Text(
                                reasonText,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    // The comment is kept and passed on for every reason, but its length is only
                    // checked when OTHER_REASON is selected.
                    OutlinedTextField(
                        value = comment,
                        onValueChange = { comment = it },
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                        label = { Text("Additional comment (optional)") },
                        maxLines = 3,
                    )
                    // The hint appears only when a reason is selected and the flag is false, which
                    // in practice means OTHER_REASON with too short a comment. With no reason
                    // selected, a 16dp spacer is shown instead, so the buttons below do not jump
                    // when the hint appears.
                    AnimatedContent(cancelCommentIsValid) { isValid ->
                        if (!isValid && reason != null) {
                            Text(
                                stringResource(Res.string.cancel_comment_length_message, commentMinimumLength),
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.End,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            Spacer(Modifier.height(16.dp))
                        }
                    }
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        InpElevatedButton(
                            text = stringResource(Res.string.cancel),
                            icon = { Icon(Icons.Default.Close, null) },
                            onClick = onDismissRequest,
                        )
                        // The confirm button is enabled only when the flag is true, which already
                        // requires a non-null reason; the let still guards against a null reason
                        // before calling onCancelRequest.
                        InpElevatedButton(
                            onClick = { reason?.let { onCancelRequest(it, comment) } },
                            text = stringResource(Res.string.ok),
                            enabled = cancelCommentIsValid,
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                            icon = { Icon(Icons.Default.Check, null) },
                        )
                    }
                }
            }
            // Aligned to the center of the Box's right edge, on top of the scrollable card.
            InpScrollbarView(scrollbarAdapter, modifier = Modifier.align(Alignment.CenterEnd), isVertical = true)
        }
    }
}

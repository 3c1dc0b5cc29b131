/*
 * Shows a dialog in which the user picks a reason for cancelling a telemedicine report request,
 * may type a comment, and confirms. The chosen reason and the comment live in local Compose state.
 * A derived validity flag built from them enables the confirm button and switches a comment-length
 * hint on or off. Confirming passes the reason and the comment to onCancelRequest. The top-bar
 * close icon, the cancel button and dialog dismissal all call onDismissRequest instead.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.cancel_comment_length_message
import zalnenex.app.generated.resources.cancel_sugested_by_requestor
import zalnenex.app.generated.resources.comment
import zalnenex.app.generated.resources.insufficient_signal_quality_to_report
import zalnenex.app.generated.resources.ok
import zalnenex.app.generated.resources.other_reason

import vet.inpulse.app.shared.views.InpBasicDialog
import vet.inpulse.app.shared.views.InpElevatedButton
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

/**
 * commentMinimumLength only matters for OTHER_REASON. With a minimum of 10, a 9-character comment
 * keeps confirm disabled and shows the hint, while 10 characters enable confirm.
 */
@Composable
fun CancelExamDialogView(
    commentMinimumLength: Int,
    onCancelRequest: (reason: TelemedicineReportRequestCancelReason, comment: String) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Starts as null, so the dialog opens with no radio button selected and confirm disabled.
    var reason: TelemedicineReportRequestCancelReason? by remember { mutableStateOf(null) }
    var comment by remember { mutableStateOf("") }
    // Rebuilt whenever reason or comment changes. Only OTHER_REASON needs a long enough comment.
    // BAD_QUALITY and CANCELED_BY_REQUESTOR are valid even with an empty comment, while UNKNOWN
    // and no selection are never valid. The when is exhaustive, so adding an enum constant forces
    // a decision here.
    val cancelCommentIsValid by remember(reason, comment) {
        derivedStateOf {
            when (reason) {
                TelemedicineReportRequestCancelReason.OTHER_REASON -> comment.length >= commentMinimumLength
                TelemedicineReportRequestCancelReason.BAD_QUALITY -> true
                TelemedicineReportRequestCancelReason.CANCELED_BY_REQUESTOR -> true
                TelemedicineReportRequestCancelReason.UNKNOWN -> false
                null -> false
            }
        }
    }

    // One scroll state drives both the column's verticalScroll and the overlay scrollbar, which
    // keeps the thumb in step with the content.
    val scrollState = rememberScrollState()
    val scrollbarAdapter = inpRememberScrollbarAdapter(scrollState)
    // The width is fixed at 480dp and the height is capped at 480dp, so taller content scrolls
    // inside the dialog instead of growing it.
    InpBasicDialog(
        onDismissRequest = onDismissRequest,
        modifier = Modifier
            .width(480.dp)
            .heightIn(max = 480.dp)
    ) {
        // The Box lets the scrollbar sit over the right edge of the scrolling column without
        // taking layout space from it.
        Box {
            Column(
                modifier = Modifier
                    .testTag("cancelExamDialog")
                    .fillMaxWidth()
                    .verticalScroll(scrollState),
            ) {
                // The transparent bar with an empty title only hosts the close icon, which
                // dismisses without cancelling anything.
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(
                            onClick = onDismissRequest,
                            content = { Icon(Icons.Default.Close, null) }
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors().copy(
                        containerColor = Color.Transparent
                    )
                )
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // UNKNOWN is removed before rendering, so the user can never select it. One
                    // radio row is drawn per remaining constant, in enum declaration order.
                    TelemedicineReportRequestCancelReason.entries
                        .filter { it != TelemedicineReportRequestCancelReason.UNKNOWN }
                        .forEach { cancelReason ->
                            val description = when (cancelReason) {
                                TelemedicineReportRequestCancelReason.OTHER_REASON -> stringResource(Res.string.other_reason)
                                TelemedicineReportRequestCancelReason.BAD_QUALITY -> stringResource(Res.string.insufficient_signal_quality_to_report)
                                TelemedicineReportRequestCancelReason.CANCELED_BY_REQUESTOR -> stringResource(Res.string.cancel_sugested_by_requestor)
                                // Cannot run, because UNKNOWN was filtered out above, but the when
                                // still needs the branch to be exhaustive.
                                TelemedicineReportRequestCancelReason.UNKNOWN -> error("Unreachable code")
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Every button compares against the single reason value, so at
                                // most one appears selected. All rows share the same test tag, so
                                // tests can tell them apart only by position.
                                RadioButton(
                                    selected = reason == cancelReason,
                                    onClick = { reason = cancelReason },
                                    modifier = Modifier.testTag("cancelExamReasonRadioButton"),
                                )
                                Text(
                                    description,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }

                    // The comment is kept whatever reason is selected and is sent along with any
                    // reason. maxLines limits the visible lines, not the number of characters.
                    OutlinedTextField(
                        value = comment,
                        onValueChange = { comment = it },
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                        label = { Text(stringResource(Res.string.comment)) },
                        maxLines = 3,
                    )
                    // Animates between the hint and a spacer each time validity flips. The lambda
                    // parameter shadows the outer flag with the animated target value.
                    AnimatedContent(
                        targetState = cancelCommentIsValid
                    ) { cancelCommentIsValid ->
                        if (!cancelCommentIsValid && reason != null) {
                            Text(
                                text = stringResource(
                                    Res.string.cancel_comment_length_message,
                                    commentMinimumLength
                                ),
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.End,
                                style = MaterialTheme.typography.bodySmall
                            )
                        } else {
                            // Fills the gap under the text field whenever no hint is shown.
                            Spacer(Modifier.height(16.dp))
                        }
                    }


                    // Buttons
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Close button
                        InpElevatedButton(
                            label = stringResource(Res.string.cancel),
                            leadingIcon = { Icon(Icons.Default.Close, null) },
                            onClick = onDismissRequest,
                        )
                        // Enabled only while the comment rule is met. The let guard means
                        // onCancelRequest is never called without a reason, though being enabled
                        // already implies one is selected.
                        InpElevatedButton(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                            label = stringResource(Res.string.ok),
                            enabled = cancelCommentIsValid,
                            leadingIcon = { Icon(Icons.Default.Check, null) },
                            onClick = { reason?.let { onCancelRequest(it, comment) } },
                        )
                    }
                }
            }
            // Placed after the column inside the Box, so it is drawn on top of the content,
            // centred vertically at the right edge.
            InpScrollbarView(
                scrollbarAdapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true
            )
        }
    }

}

/*
 * Draws the body of a dialog for cancelling an exam report request: a top bar, a radio list of
 * cancel reasons, a free-text comment field, helper text that changes with comment validity, and
 * Cancel/OK buttons. The caller owns all state: this code writes the chosen reason and the comment
 * into the given MutableStates and only reads the validity State, which is worked out elsewhere.
 * Picking a radio button sets the reason, and typing sets the comment. OK hands the current reason
 * and comment to onCancelRequest, while Cancel and the top bar's navigation icon both call
 * onDismissRequest.
 */
package vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.cancel_sugested_by_requestor
import zalnenex.app.generated.resources.insufficient_signal_quality_to_report
import zalnenex.app.generated.resources.ok
import zalnenex.app.generated.resources.other_reason
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpElevatedButton
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

/**
 * Being an extension on ColumnScope, this must be called inside a Column, so the top bar and the
 * inner Column stack vertically.
 */
@Composable
internal fun ColumnScope.CancelExamDialogLambda(
    onDismissRequest: () -> Unit,
    reason: MutableState<TelemedicineReportRequestCancelReason>,
    comment: MutableState<String>,
    cancelCommentIsValid: State<Boolean>,
    commentMinimumLength: Int,
    onCancelRequest: (TelemedicineReportRequestCancelReason, String) -> Unit
) {

    TopAppBar(
        title = { CancelExamDialogTitle() },
        navigationIcon = { CancelExamDialogNavigationIcon(onDismissRequest) },
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // UNKNOWN is not offered as a selectable reason
        TelemedicineReportRequestCancelReason.entries.filter {
            it != TelemedicineReportRequestCancelReason.UNKNOWN
        }.forEach { reasonEntry ->

            val reasonText = when (reasonEntry) {
                // Each selectable reason maps to its own localized label.
                TelemedicineReportRequestCancelReason.BAD_QUALITY -> stringResource(Res.string.insufficient_signal_quality_to_report)
                TelemedicineReportRequestCancelReason.CANCELED_BY_REQUESTOR -> stringResource(Res.string.cancel_sugested_by_requestor)
                TelemedicineReportRequestCancelReason.OTHER_REASON -> stringResource(Res.string.other_reason)
                // The filter above drops UNKNOWN, so this branch is never reached; it exists only
                // because the when must cover every enum entry.
                TelemedicineReportRequestCancelReason.UNKNOWN -> error("Unreachable code")
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Keyed on the entry's ordinal, each row keeps the same click lambda across
                // recompositions. For example, tapping the OTHER_REASON row sets reason.value to
                // OTHER_REASON, and every row's selected flag is then recomputed from that value.
                val onClick = remember(reasonEntry.ordinal) {
                    { reason.value = reasonEntry }
                }

                RadioButton(
                    selected = reason.value == reasonEntry,
                    onClick = onClick,
                    modifier = Modifier.testTag("cancelExamReasonRadioButton")
                )

                Text(
                    text = reasonText,
                    style = MaterialTheme.typography.bodyMedium
                )

            }

        }

        // Remembered without keys, so the text field keeps one stable callback. The field is
        // controlled: what it shows is comment.value, so typing appears only through this write.
        val onValueChange = remember {
            { value: String ->
                comment.value = value
            }
        }

        // maxLines caps the visible lines at 3 inside the fixed 120.dp height.
        OutlinedTextField(
            value = comment.value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
            label = { CancelExamDialogMinimumWords() },
            maxLines = 3
        )

        // The helper text swaps with an animation only when the validity flag changes between true
        // and false.
        AnimatedContent(cancelCommentIsValid.value) { isValid ->
            CancelExamDialogCommentHelperText(
                isValid,
                commentMinimumLength,
                reason
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InpElevatedButton(
                text = stringResource(Res.string.cancel),
                iconVector = { CancelExamDialogCancelButtonIcon() },
                onClick = onDismissRequest
            )
            // OK stays disabled until the caller-computed validity is true, so onCancelRequest
            // only runs with a comment that passed the caller's check.
            InpElevatedButton(
                text = stringResource(Res.string.ok),
                iconVector = { CancelExamDialogOkButtonIcon() },
                enabled = cancelCommentIsValid.value,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                onClick = remember(onCancelRequest) {
                    {
                        // The reason is read when the button is clicked, not when the lambda is
                        // built, so the latest radio selection is sent even though the lambda is
                        // only recreated when onCancelRequest changes.
                        val selectedReason = reason.value
                        if (selectedReason != null)
                            onCancelRequest(selectedReason, comment.value)
                    }
                },
            )
        }
    }

}

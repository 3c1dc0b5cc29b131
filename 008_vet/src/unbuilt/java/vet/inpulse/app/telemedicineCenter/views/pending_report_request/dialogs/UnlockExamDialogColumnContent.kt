/*
 * Renders the body of a dialog that asks for a written reason before an exam is unlocked. The
 * caller owns the reason text and its validity as Compose state. This class writes each edit into
 * the reason state but only reads the validity, so the minimum-length rule is applied elsewhere
 * and reasonMinimumLength is used only in messages. Three private factories build the back arrow,
 * the validity message and the padlock unlock button as composable lambdas. Both the app bar arrow
 * and the cancel button call onDismissRequest, and onUnlockRequest receives the current reason
 * when the enabled padlock is pressed.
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.chevron_left
import zalnenex.app.generated.resources.enter_the_reason_for_unlocking
import zalnenex.app.generated.resources.padlock_open
import zalnenex.app.generated.resources.reason_for_unlock
import zalnenex.app.generated.resources.sufficient_reason_provided
import zalnenex.app.generated.resources.unlock_exam
import zalnenex.app.generated.resources.unlock_reason_length_message
import zalnenex.app.generated.resources.unlock_reason_minimum_length_error
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpElevatedButton
import vet.inpulse.app.shared.views.InpTooltipView

/**
 * Returns a composable lambda instead of being composable itself, so the result can be passed
 * straight into TopAppBar's navigationIcon slot.
 */
private fun unlockExamDialogNavigationIcon(
    onDismissRequest: () -> Unit
) = @Composable {
    IconButton(
        onDismissRequest,
    ) {
        Icon(
            painterResource(Res.drawable.chevron_left),
            null,
        )
    }
}

/**
 * Takes validity as a lambda parameter so AnimatedContent can supply each target state. When false
 * it shows the minimum-length error in the error color, with reasonMinimumLength formatted in (for
 * example 20). When true it shows the success text in the primary color.
 */
private fun unlockExamDialogAnimatedContent(
    reasonMinimumLength: Int
) = @Composable { validity: Boolean ->
    Text(
        text = if (!validity) stringResource(Res.string.unlock_reason_minimum_length_error,reasonMinimumLength)
        else stringResource(Res.string.sufficient_reason_provided),
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Start,
        style = MaterialTheme.typography.labelSmall,
        color = if (!validity) MaterialTheme.colorScheme.error else
            MaterialTheme.colorScheme.primary,
    )
}

private fun unlockExamDialogTooltipContent(
    onUnlockRequest: (String) -> Unit,
    reasonIsValid: State<Boolean>,
    reason: MutableState<String>
) = @Composable {
    // Enabled follows reasonIsValid, so the padlock becomes clickable once the caller's validity
    // state turns true. The click reads reason.value at press time, so the text sent is what is
    // typed then, not when the lambda was built.
    IconButton(
        enabled = reasonIsValid.value,
        onClick = {
            onUnlockRequest(reason.value)
        },
    ) {
        Icon(
            painterResource(Res.drawable.padlock_open),
            null,
        )
    }
}

/**
 * Holds the callbacks and the shared state. The ColumnScope invoke operator lets an instance be
 * called inside any Column to emit the app bar and the form.
 */
class UnlockExamDialogColumnContent(
    private val onDismissRequest: () -> Unit,
    private val reason: MutableState<String>,
    private val reasonIsValid: State<Boolean>,
    private val reasonMinimumLength: Int,
    private val onUnlockRequest: (String) -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun ColumnScope.invoke() {
        // The arrow in this bar and the cancel button below both call the same onDismissRequest,
        // so both close the dialog the same way.
        TopAppBar(
            title = {
                Text(
                    text = stringResource(Res.string.unlock_exam)
                )
            },
            navigationIcon = unlockExamDialogNavigationIcon(
                onDismissRequest = onDismissRequest
            )
        )

        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp, 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(Res.string.enter_the_reason_for_unlocking),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.labelMedium,
            )

            // Each keystroke replaces reason.value, and this is the only place the class writes
            // that state. The field has a fixed height of 120dp and shows at most three lines.
            OutlinedTextField(
                value = reason.value,
                onValueChange = {
                    reason.value = it
                },
                modifier = Modifier.fillMaxWidth().height(120.dp),
                label = {
                    Text(
                        text = stringResource(Res.string.reason_for_unlock)
                    )
                },
                maxLines = 3,
            )

            // The target is the boolean, not the text, so the message animates only when validity
            // flips, not on every keystroke.
            AnimatedContent(
                targetState = reasonIsValid.value,
                content = { validity ->
                    unlockExamDialogAnimatedContent(
                        reasonMinimumLength = reasonMinimumLength,
                    )(validity)
                }
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InpElevatedButton(
                    onClick = onDismissRequest,
                    text = stringResource(Res.string.cancel),
                    icon = {
                        Icon(
                            painterResource(Res.drawable.chevron_left),
                            null
                        )
                    }
                )

                // The tooltip matches the padlock state. When valid it reads as the unlock action;
                // otherwise it states the length requirement with reasonMinimumLength.
                InpTooltipView(
                    tooltipContent = unlockExamDialogTooltipContent(
                        onUnlockRequest = onUnlockRequest,
                        reasonIsValid = reasonIsValid,
                        reason = reason
                    ),
                    tooltip = if (reasonIsValid.value) stringResource(Res.string.unlock_exam)
                    else stringResource(Res.string.unlock_reason_length_message,reasonMinimumLength),
                )
            }
        }
    }
}

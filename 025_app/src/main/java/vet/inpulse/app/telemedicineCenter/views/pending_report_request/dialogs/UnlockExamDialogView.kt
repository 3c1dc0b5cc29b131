/*
 * Shows a fixed-width dialog that asks for a typed reason before an exam can be unlocked. The
 * reason lives in local state, and a derived flag compares its length with reasonMinimumLength.
 * That flag enables the unlock button, swaps the hint under the field and picks the tooltip text.
 * The close icon, the cancel button and the dialog's own dismiss request all call
 * onDismissRequest, while the unlock button passes the current text to onUnlockRequest. The
 * content scrolls inside a height-capped dialog, and a scrollbar drawn over it shares the same
 * scroll state.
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.enter_the_reason_for_unlocking
import zalnenex.app.generated.resources.unlock_exam
import zalnenex.app.generated.resources.unlock_reason_length_message
import zalnenex.app.generated.resources.unlock_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpBasicDialog
import vet.inpulse.app.shared.views.InpElevatedButton
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

@Composable
fun UnlockExamDialogView(
    reasonMinimumLength: Int,
    onDismissRequest: () -> Unit,
    onUnlockRequest: (reason: String) -> Unit,
) {
    // The text is held with remember, so it survives recomposition but starts empty again each
    // time the dialog enters composition. With a positive minimum, the unlock button therefore
    // starts disabled.
    var reason by remember { mutableStateOf("") }
    // This is keyed on reason, so it is rebuilt on every keystroke. Length counts every character,
    // spaces included, with no trimming. With a minimum of 10, "broken" (6) is invalid, while
    // "broken leads" (12) or ten spaces are valid.
    val reasonIsValid by remember(reason) {
        derivedStateOf { reason.length >= reasonMinimumLength }
    }

    // The one scroll state drives both the Column's scrolling and the scrollbar adapter, which
    // keeps the bar in step with the content.
    val scrollState = rememberScrollState()
    val scrollbarAdapter = inpRememberScrollbarAdapter(scrollState)

    // The width is fixed at 480dp and the height is capped at 400dp. Content taller than the cap
    // scrolls instead of growing the dialog.
    InpBasicDialog(
        onDismissRequest = onDismissRequest,
        modifier = Modifier
            .width(480.dp)
            .heightIn(max = 400.dp),
    ) {
        // A Box is used so the scrollbar can be layered over the scrolling Column rather than
        // placed beside it.
        Box(contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState),
            ) {
                // The app bar sits inside the scrolling Column, so it scrolls away with the form.
                // Its container is made transparent so the dialog's surface shows through.
                TopAppBar(
                    title = { Text(stringResource(Res.string.unlock_exam)) },
                    navigationIcon = {
                        IconButton(onClick = onDismissRequest) { Icon(Icons.Default.Close, contentDescription = null) }
                    },
                    colors = TopAppBarDefaults.topAppBarColors().copy(containerColor = Color.Transparent),
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(Res.string.enter_the_reason_for_unlocking),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Start,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The height is fixed at 120dp, and maxLines caps the visible lines, not the
                    // text length. Longer input scrolls within the field.
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        label = { },
                        maxLines = 3,
                    )
                    // This animates the switch between the valid and invalid states of the flag.
                    // When the reason is valid, a 16dp spacer takes the place of the length
                    // message.
                    AnimatedContent(
                        reasonIsValid,
                    ) {
                        if (it) {
                            Spacer(modifier = Modifier.height(16.dp))
                        } else {
                            // The message is formatted with reasonMinimumLength as its argument,
                            // so the required count shown always matches the check above.
                            Text(
                                text = stringResource(Res.string.unlock_reason_length_message, reasonMinimumLength),
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.End,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        InpElevatedButton(
                            label = stringResource(Res.string.cancel),
                            leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) },
                            onClick = onDismissRequest,
                        )
                        // The tooltip shows the length message while the button is disabled, which
                        // tells the user why it cannot be pressed.
                        InpTooltipView(
                            contentDescription =
                                if (reasonIsValid) {
                                    stringResource(Res.string.unlock_exam)
                                } else {
                                    stringResource(
                                        Res.string.unlock_reason_length_message,
                                        reasonMinimumLength,
                                    )
                                },
                        ) {
                            // The button is enabled only when reasonIsValid is true. Its click
                            // reads reason at click time and passes the untrimmed text. The dialog
                            // does not dismiss itself here, so closing it after an unlock is left
                            // to the caller.
                            InpElevatedButton(
                                label = stringResource(Res.string.unlock_text),
                                enabled = reasonIsValid,
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary,
                                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                                onClick = { onUnlockRequest(reason) },
                            )
                        }
                    }
                }
            }
            // Drawn after the scrollable content so it sits on top of it.
            InpScrollbarView(
                adapter = scrollbarAdapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true,
            )
        }
    }
}

/*
 * Shows a modal dialog that collects a free-text reason and lets the user request an exam unlock
 * only once that reason reaches a minimum length. The typed text lives in local Compose state. A
 * derived validity flag drives the hint below the field, the tooltip text and whether the unlock
 * button is enabled. Pressing unlock passes the current text to onUnlockRequest, while the close
 * icon, the cancel button and a dialog dismissal all call onDismissRequest. The card content
 * scrolls vertically, and a scrollbar overlaid on its right edge shares the same scroll state.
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.enter_the_reason_for_unlocking
import zalnenex.app.generated.resources.unlock_exam
import zalnenex.app.generated.resources.unlock_reason_length_message
import zalnenex.app.generated.resources.unlock_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpElevatedButton
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

@Composable
fun UnlockExamDialogView(
    reasonMinimumLength: Int,
    onDismissRequest: () -> Unit,
    onUnlockRequest: (String) -> Unit,
) {
    // The reason starts empty on each fresh composition of the dialog and is held only here, so
    // nothing typed survives once the caller stops showing the dialog.
    var reason by remember { mutableStateOf("") }
    // Valid means at least reasonMinimumLength characters, counting spaces. With a minimum of 10,
    // "broken" (6) is invalid and "broken probe" (12) is valid. A minimum of 0 or less makes even
    // the empty text valid.
    val reasonIsValid by remember(reason) { derivedStateOf { reason.length >= reasonMinimumLength } }
    // One scroll state is shared by the card's verticalScroll and the scrollbar adapter, so the
    // overlaid scrollbar tracks the card's actual scroll position.
    val scrollableState = rememberScrollState()
    val scrollbarAdapter = scrollableState.inpRememberScrollbarAdapter()
    Dialog(onDismissRequest) {
        Box(
            contentAlignment = Alignment.Center,
        ) {
            // Only the card scrolls, so the title bar, field and buttons all move together when
            // the dialog is taller than the available space.
            ElevatedCard(
                modifier = Modifier
                    .verticalScroll(scrollableState),
                shape = MaterialTheme.shapes.medium,
            ) {
                TopAppBar(
                    title = { Text(stringResource(Res.string.unlock_exam)) },
                    navigationIcon = {
                        IconButton(
                            onDismissRequest
                        ) { Icon(Icons.Default.Close, contentDescription = null) }
                    }
                )
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp, horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(Res.string.enter_the_reason_for_unlocking),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Start,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // The field has a fixed 120dp height and caps its visible lines at 3, but
                    // every keystroke is stored in reason without trimming or a length limit.
                    OutlinedTextField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),

                        value = reason,
                        onValueChange = { reason = it },
                        label = { Text(stringResource(Res.string.unlock_text)) },
                        maxLines = 3
                    )
                    // When the reason becomes valid, the length message animates out and a 16dp
                    // spacer takes its place, keeping some gap above the buttons.
                    AnimatedContent(reasonIsValid) { reasonIsValid ->
                        if (reasonIsValid) {
                            Spacer(modifier = Modifier.height(16.dp))
                        } else {
                            // The minimum length is passed as a format argument to the length
                            // message, so the user sees the required count.
                            Text(
                                text = stringResource(Res.string.unlock_reason_length_message, reasonMinimumLength),
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.End,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Cancel calls the same onDismissRequest callback as the close icon and
                        // the dialog's own dismissal.
                        InpElevatedButton(
                            text = stringResource(Res.string.cancel),
                            icon = { Icon(Icons.Default.Close, contentDescription = null) },
                            onClick = onDismissRequest
                        )
                        // The tooltip shows the unlock title when the reason is valid and repeats
                        // the minimum-length message otherwise, which explains why the button is
                        // disabled.
                        InpTooltipView(
                            supportingText = if (reasonIsValid) stringResource(Res.string.unlock_exam) else
                                stringResource(Res.string.unlock_reason_length_message, reasonMinimumLength)
                        ) {
                            // The click lambda is remembered per onUnlockRequest, yet it reads the
                            // reason state each time it runs, so it sends the text present at
                            // click time. It can only fire while reasonIsValid holds.
                            InpElevatedButton(
                                text = stringResource(Res.string.unlock_text),
                                enabled = reasonIsValid,
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary,
                                icon = { Icon(Icons.Default.Lock, contentDescription = null) },
                                onClick = remember(onUnlockRequest) { { onUnlockRequest(reason) } }
                            )
                        }
                    }
                }
            }
            // The scrollbar sits in the Box next to the card rather than inside it, so it stays
            // pinned to the centre-right edge instead of scrolling away with the content.
            InpScrollbarView(
                adapter = scrollbarAdapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                alwaysVisible = true
            )
        }
    }
}

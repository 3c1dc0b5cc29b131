/*
 * Renders a form for writing a message to the referring vet, with cancel and send buttons. The
 * caller owns the message text: it comes in as message and each edit goes back through
 * onMessageChanged, so the field shows only what the caller stores. Phrase suggestions are
 * narrowed to telemedicine-labelled items before they reach the text area, and a book button asks
 * the caller to open the phrase bank. One scroll state drives both the scrolling column and the
 * scrollbar drawn over its right edge.
 */
package vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.message_text
import zalnenex.app.generated.resources.open_phrase_bank
import zalnenex.app.generated.resources.send_text
import zalnenex.app.generated.resources.write_a_message_to_the_referring_vet

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.InpElevatedButton
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel

/**
 * The caller's modifier is applied to the inner column, not the outer box. messageFocusRequester
 * defaults to one remembered for this composition. Because it is attached to the text area, a
 * caller that passes its own can move focus into the message field.
 */
@Composable
fun SendReportView(
    modifier: Modifier = Modifier,
    message: String,
    onMessageChanged: (String) -> Unit,
    onSendReportRequest: (message: String) -> Unit,
    onDismissRequest: () -> Unit,
    matchPhrases: List<PhraseBankItem.V2> = emptyList(),
    onOpenPhraseBankRequest: () -> Unit = {},
    messageFocusRequester: FocusRequester = remember { FocusRequester() },
) {
    // This one scroll state feeds both the column's verticalScroll and the scrollbar adapter
    // below, so the scrollbar position follows the content.
    val scrollState = rememberScrollState()
    val adapterScroll = inpRememberScrollbarAdapter(scrollState)

    // The box stacks the scrollbar on top of the column rather than placing it beside it, so the
    // scrollbar takes no width from the form.
    Box(contentAlignment = Alignment.TopStart) {
        // Padding comes before verticalScroll in the chain, so the 8 dp by 16 dp padding sits
        // outside the scrolling area while the content scrolls inside it.
        Column(
            modifier = modifier
                .padding(vertical = 8.dp, horizontal = 16.dp)
                .verticalScroll(scrollState)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = stringResource(Res.string.write_a_message_to_the_referring_vet),
                style = MaterialTheme.typography.titleSmall,
            )
            // Only phrases whose labels include INFO_TELEMEDICINE are offered. With the default
            // empty list, or with no item so labelled, the text area receives an empty list. The
            // height is fixed at 200 dp whatever the text length.
            vet.inpulse.app.registration.views.shared.PhraseBankTextAreaView(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp).focusRequester(messageFocusRequester),
                matchPhrases = matchPhrases.filter { PhraseLabel.INFO_TELEMEDICINE in it.labels },
                label = stringResource(Res.string.message_text),
                value = message,
                textFieldColors = OutlinedTextFieldDefaults.colors(),
                onValueChanged = onMessageChanged,
                trailingIcon = {
                    InpTooltipView(
                        contentDescription = stringResource(Res.string.open_phrase_bank),
                    ) {
                        // The click only signals the caller through onOpenPhraseBankRequest, which
                        // does nothing by default. The icon has a null description because the
                        // surrounding tooltip is given one.
                        TextButton(
                            onClick = { onOpenPhraseBankRequest() },
                            content = {
                                Icon(
                                    imageVector = Icons.Outlined.Book,
                                    contentDescription = null,
                                )
                            }
                        )
                    }
                }
            )
            // SpaceBetween pushes cancel to the left edge and send to the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel passes onDismissRequest straight through, so the caller decides what
                // dismissing means.
                InpElevatedButton(
                    label = stringResource(Res.string.cancel),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = null,
                        )
                    },
                    onClick = onDismissRequest,
                )
                // Send reads message when clicked, which is the value from the latest composition,
                // and hands it to onSendReportRequest. The primary colours mark it as the main
                // action.
                InpElevatedButton(
                    label = stringResource(Res.string.send_text),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Outlined.Send,
                            contentDescription = null,
                        )
                    },
                    onClick = { onSendReportRequest(message) }
                )
            }
        }
        // Aligned to the box's centre-end, the scrollbar sits on the right edge and is vertically
        // centred.
        InpScrollbarView(
            adapter = adapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }

}

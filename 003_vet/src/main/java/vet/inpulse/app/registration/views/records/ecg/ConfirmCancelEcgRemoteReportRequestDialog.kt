/*
 * Shows a modal dialog that asks the user to confirm cancelling a remote ECG report request and to
 * type a reason for it. The typed reason lives in saveable state, and a derived flag compares its
 * length with reasonMinimumLength. That flag both switches the inline error message and enables
 * the confirm button. Only the confirm button passes the reason to onCancelRequest, while the back
 * arrow, the close button and a dialog dismissal all call onDismissRequest.
 */
package vet.inpulse.app.registration.views.records.ecg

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel_reason_length_message
import zalnenex.app.generated.resources.cancel_report_request_message
import zalnenex.app.generated.resources.confirm_cancel_message
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * Neither callback hides the dialog here: it stays on screen for as long as the caller keeps
 * composing it, so each callback must also stop showing it.
 */
@Composable
fun ConfirmCancelEcgRemoteReportRequestDialog(
    reasonMinimumLength: Int,
    onDismissRequest: () -> Unit,
    onCancelRequest: (reason: String) -> Unit
) {

    // Saveable state keeps the typed reason across configuration changes. It starts empty, so the
    // dialog opens in the invalid state whenever reasonMinimumLength is above zero.
    var reason by rememberSaveable { mutableStateOf("") }
    // Keyed on reason, so the flag is rebuilt on each keystroke. With a minimum of 10, "abc" (3
    // characters) gives false and any 10-character text gives true. A minimum of 0 accepts even
    // the empty reason.
    val isReasonValid by remember(reason) {
        derivedStateOf { reason.length >= reasonMinimumLength }
    }

    // The card's verticalScroll and the scrollbar adapter share this one scroll state, so the
    // scrollbar thumb follows the card's content when it overflows the dialog height.
    val scrollState = rememberScrollState()
    val scrollAdapter = inpRememberScrollbarAdapter(scrollState = scrollState)

    Dialog(
        onDismissRequest = onDismissRequest,
    ) {
        // The Box centres the card and lets the scrollbar below be aligned over the card's right
        // edge.
        Box(
            contentAlignment = Alignment.Center
        ) {
            ElevatedCard(
                modifier = Modifier.verticalScroll(scrollState),
                shape = MaterialTheme.shapes.medium,
            ) {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = onDismissRequest) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = ""
                            )
                        }
                    }
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(Res.string.cancel_report_request_message),
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = stringResource(Res.string.confirm_cancel_message),
                        style = MaterialTheme.typography.bodyLarge,
                    )

                    Spacer(modifier = Modifier.height(4.dp))
                    // Each edit replaces reason, which reruns the validity check. ImeAction.Done
                    // only sets the keyboard's action key, since no keyboard action is given here,
                    // so sending the request still needs the confirm button.
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { value -> reason = value },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(104.dp),
                        label = { Text(text = "Motivo") },
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Done
                        )
                    )
                    // Animates between the two states whenever validity flips. When valid, a 16dp
                    // spacer takes the place of the error line, and when invalid the message is
                    // filled in with the required minimum length.
                    AnimatedContent(isReasonValid) { itIsValid ->
                        if (itIsValid) {
                            Spacer(modifier = Modifier.height(16.dp))
                        } else {
                            Text(
                                text = stringResource(
                                    Res.string.cancel_reason_length_message,
                                    reasonMinimumLength
                                ),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // SpaceBetween puts the close button at the left edge and the confirm button
                    // at the right edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TextButton(
                            onClick = { onDismissRequest.invoke() }
                        ) {
                            Text(text = "Fechar")
                        }

                        // Error-container colours set the cancel action apart. Because of the
                        // enabled flag, onCancelRequest only ever receives a reason at least
                        // reasonMinimumLength characters long. The reason is passed exactly as
                        // typed with no trimming, so spaces count toward that length.
                        Button(
                            colors = ButtonDefaults.buttonColors().copy(
                                containerColor = MaterialTheme.colorScheme.errorContainer,
                                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                            ),
                            onClick = { onCancelRequest.invoke(reason) },
                            enabled = isReasonValid
                        ) {
                            Text(text = "Confirmar")
                        }
                    }
                }
            }
            // Declared after the card, so it is drawn on top of it at the centre-right of the Box.
            InpScrollbarView(
                adapter = scrollAdapter,
                modifier = Modifier
                    .align(Alignment.CenterEnd),
                isVertical = true
            )
        }
    }
}

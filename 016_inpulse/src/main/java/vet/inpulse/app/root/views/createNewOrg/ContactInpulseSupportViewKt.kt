/*
 * Shows a vertically scrollable column holding a title and a horizontally centred button that
 * invokes the caller's callback, with a vertical scrollbar laid over it. One ScrollState drives
 * both the column's scrolling and the scrollbar adapter, which keeps the two in step.
 */
package vet.inpulse.app.root.views.createNewOrg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.send_message_to_support
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

@Composable
fun ContactInpulseSupportView(modifier: Modifier = Modifier, title: String, onSendMessageToSupportRequest: () -> Unit) {
    val scrollState = rememberScrollState()
    // Built from the same scrollState the column scrolls with, so the scrollbar shows the column's
    // position.
    val adapterScroll = inpRememberScrollbarAdapter(scrollState)

    Box() {
        // The caller's modifier is applied only to this column, not to the surrounding Box.
        Column(modifier = modifier.verticalScroll(scrollState), verticalArrangement = Arrangement.SpaceBetween) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge
            )
            Button(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                onClick = onSendMessageToSupportRequest
            ) {
                Text(stringResource(Res.string.send_message_to_support))
            }
        }
        // Declared after the column, so it is drawn on top of it at the Box's right edge.
        InpScrollbarView(
            adapter = adapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}

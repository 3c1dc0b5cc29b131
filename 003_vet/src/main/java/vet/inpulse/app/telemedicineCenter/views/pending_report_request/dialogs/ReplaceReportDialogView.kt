package vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.write_a_message_to_the_referring_vet
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.send_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpElevatedButton

/**
 * A composable dialog for sending a report.
 *
 * This dialog allows a user to send a message along with the report.
 *
 * @param onDismissRequest Lambda to be invoked when the user requests to dismiss the dialog
 *                         (e.g., by pressing the back button or clicking outside the dialog).
 * @param onSendReportRequest Lambda to be invoked when the user taps the "Send" button.
 *                            It takes the message content as a String.
 */
@Composable
fun SendReportDialogView(
    onDismissRequest: () -> Unit,
    onSendReportRequest: (message: String) -> Unit,
) {
    // Visibility is owned by the caller: this dialog never hides itself and only reports dismiss
    // or send requests.
    Dialog(
        onDismissRequest = onDismissRequest,
    ) {
        ElevatedCard(
            shape = MaterialTheme.shapes.medium,
        ) {
            // The navigation icon calls the same dismiss callback as the Cancel button and the
            // outside tap, so the caller handles every kind of close in one place.
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(
                        onClick = onDismissRequest,
                    ) { }
                }
            )
            // The modifier passed here adds 16dp horizontal padding, and SendReportView adds
            // another 16dp inside, so the form sits 32dp in from each card edge.
            SendReportView(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                onSendReportRequest = onSendReportRequest,
                onDismissRequest = onDismissRequest
            )
        }
    }
}

/**
 * Composable function that displays a form for sending a report, including a message input field
 * and buttons to cancel or send the report.
 *
 * @param modifier [Modifier] to be applied to the layout.
 * @param onSendReportRequest Callback function that is invoked when the user requests to send the report.
 *                            It receives the message entered by the user as a [String] parameter.
 * @param onDismissRequest Callback function that is invoked when the user requests to dismiss the view
 *                         without sending the report.
 */
@Composable
fun SendReportView(
    modifier: Modifier = Modifier,
    onSendReportRequest: (message: String) -> Unit,
    onDismissRequest: () -> Unit
) {
    // The draft message lives only in this composition; it starts empty and is lost when the
    // dialog leaves composition, so reopening the dialog always shows an empty field.
    var message by remember { mutableStateOf("") }

    Column(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Text(
            text = stringResource(Res.string.write_a_message_to_the_referring_vet),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.titleSmall
        )

        // A fixed height of 120dp is combined with maxLines = 3, so longer messages scroll inside
        // the field instead of growing the dialog.
        OutlinedTextField(
            value = message,
            onValueChange = { message = it },
            modifier = Modifier.fillMaxWidth().height(120.dp),
            label = { },
            maxLines = 3
        )

        // SpaceBetween pins Cancel to the left edge and Send to the right edge, whatever the width
        // of the dialog.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InpElevatedButton(
                label = stringResource(Res.string.cancel),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                leadingIcon = { },
                onClick = onDismissRequest,
            )
            InpElevatedButton(
                label = stringResource(Res.string.send_text),
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                leadingIcon = { },
                onClick = { onSendReportRequest(message) }
            )
        }

    }


}

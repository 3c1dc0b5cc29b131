package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp

/**
 * otherParameters, onReorder and onTriggerUpdate are accepted but not read in this body. Only
 * onAddCustomParameterRequest is called, with a (name, value) pair.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnalysisParametersRightPanelView(
    otherParameters: List<OtherParameters>,
    onReorder: (List<OtherParameters>) -> Unit,
    onTriggerUpdate: () -> Unit,
    onAddCustomParameterRequest: (Pair<String, String>) -> Unit,
) {

    // Only this flag decides whether the panel is shown. Nothing is drawn while it is false, and
    // the panel never sets it back to true itself.
    var showAddCustomParameterDialog by remember { mutableStateOf(false) }

    /**
     * A panel to add a new other parameter to the analysis.
     * The panel contains a text field to enter the name of the parameter, a text field to enter the value of the parameter, and a button to add the parameter to the analysis.
     */
    if (showAddCustomParameterDialog) {
        // These are remembered only while the panel is shown. Closing it drops them, so dismissing
        // with the close icon also discards any typed text.
        var newOtherParameterName by remember { mutableStateOf("") }
        var newOtherParameterValue by remember { mutableStateOf("") }

        // Shared by the Add button and the Enter key. The fields are cleared before the panel
        // closes, so reopening starts empty even if the remembered state were kept.
        val onSubmitCustomParameterRequest = {
            onAddCustomParameterRequest(newOtherParameterName to newOtherParameterValue)
            newOtherParameterName = ""
            newOtherParameterValue = ""
            showAddCustomParameterDialog = false
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TopAppBar(
                title = {
                    Text(text = "Add Custom Parameter")
                },
                navigationIcon = {
                    IconButton(onClick = {
                        showAddCustomParameterDialog = false
                    }) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Icon"
                        )
                    }
                }
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                OutlinedTextField(
                    value = newOtherParameterName,
                    onValueChange = { newOtherParameterName = it },
                    label = { Text(text = "Parameter Name") },
                    modifier = Modifier
                        .fillMaxWidth(),
                    singleLine = true,
                    maxLines = 1
                )
                OutlinedTextField(
                    value = newOtherParameterValue,
                    onValueChange = { newOtherParameterValue = it },
                    label = { Text(text = "Parameter Value") },
                    modifier = Modifier
                        .onKeyEvent {
                            // Enter is matched on any key event type, not only key-up or key-down,
                            // so one press may submit twice. It also skips the blank check that
                            // gates the Add button, so empty or blank values can reach
                            // onAddCustomParameterRequest.
                            when (it.key) {
                                Key.Enter -> {
                                    onSubmitCustomParameterRequest()
                                    true
                                }
                                else -> false
                            }
                        }
                        .fillMaxWidth(),
                    singleLine = true,
                    maxLines = 1
                )
                // Enabled only when both fields hold non-whitespace text. A name or value of only
                // spaces keeps the button disabled.
                TextButton(
                    onClick = onSubmitCustomParameterRequest,
                    modifier = Modifier.align(Alignment.End),
                    enabled = newOtherParameterName.isNotBlank() && newOtherParameterValue.isNotBlank(),
                ) {
                    Text(text = "Add")
                }
            }
        }
    }

}

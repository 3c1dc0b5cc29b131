/*
 * Renders the content of a dialog where the user types a name and a value for a custom ECG report
 * parameter and submits it. The caller owns the dialog's visibility flag and both text states, and
 * this function reads and writes them directly. A top bar shows the title and a navigation icon
 * that receives the visibility flag. Both text fields write straight into their states.
 * Submitting, by the button or by Enter in the value field, builds an
 * EcgReportParameter.V1.Custom, hands it to the callback and then sets the flag to false to close
 * the dialog.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import vet.inpulse.core.models.model.EcgReportParameter

/**
 * This function only ever sets the visibility flag to false; opening the dialog and clearing the
 * text states are left to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddCustomParameterContent(
    shorAddCustomParameterDialog: MutableState<Boolean>,
    onAddCustomParameterRequest: (EcgReportParameter) -> Unit,
    newOtherParameterName: MutableState<String>,
    newOtherParameterValue: MutableState<String>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopAppBar(
            title = { AddCustomParameterTitle() },
            navigationIcon = { AddCustomParameterNavigationIcon(shorAddCustomParameterDialog) },
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            OutlinedTextField(
                value = newOtherParameterName.value,
                onValueChange = { newOtherParameterName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { AddCustomParameterNameLabel() },
                singleLine = true,
                maxLines = 1,
            )
            // Reads both states when it is called, not during composition, so it always sends the
            // text as it stands at that moment.
            fun addOtherParameterAction() {
                onAddCustomParameterRequest(
                    EcgReportParameter.V1.Custom(
                        name = newOtherParameterName.value,
                        value = newOtherParameterValue.value,
                    ),
                )
                // The flag is cleared after the callback returns, so the callback runs while the
                // dialog is still shown.
                shorAddCustomParameterDialog.value = false
            }

            OutlinedTextField(
                value = newOtherParameterValue.value,
                onValueChange = { newOtherParameterValue.value = it },
                // Pressing Enter in the value field submits the parameter
                modifier = Modifier.onKeyEvent { event ->
                    if (event.key == Key.Enter) {
                        // Enter submits only when both fields are not blank, the same check the
                        // button uses.
                        if (newOtherParameterName.value.isNotBlank() &&
                            newOtherParameterValue.value.isNotBlank()
                        ) {
                            addOtherParameterAction()
                        }
                        // Enter is consumed even when a blank field blocks submission, so it does
                        // nothing further.
                        true
                    } else {
                        // Keys other than Enter stay unconsumed and are handled as usual.
                        false
                    }
                }.fillMaxWidth(),
                label = { AddCustomParameterValueLabel() },
                singleLine = true,
                maxLines = 1,
            )
            // Reading both states here recomputes the flag on each change; for example, name "QT"
            // with value "  " gives false.
            val enabled = newOtherParameterName.value
                .isNotBlank() && newOtherParameterValue.value.isNotBlank()
            TextButton(
                onClick = ::addOtherParameterAction,
                modifier = Modifier.align(Alignment.End),
                enabled = enabled,
            ) {
                AddCustomParameterButtonText()
            }
        }
    }
}

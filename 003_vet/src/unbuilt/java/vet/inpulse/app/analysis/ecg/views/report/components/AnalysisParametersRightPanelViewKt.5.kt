/*
 * Renders a rounded surface with a title bar, two single-line text fields for a custom parameter's
 * name and value, and a confirm button. Every piece of state lives in MutableState holders owned
 * by the caller, so the caller sees each edit and the dialog flag directly. The button and the
 * Enter key in the value field both go through one local submit routine, and both require that
 * neither field is blank.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import vet.inpulse.app.R

@Composable
@ExperimentalMaterial3Api
private fun AnalysisParametersRightPanelSurface(
    shorAddCustomParameterDialog: MutableState<Boolean>,
    onAddCustomParameterRequest: (Pair<String, String>) -> Unit,
    newOtherParameterName: MutableState<String>,
    newOtherParameterValue: MutableState<String>,
) {
    // Hands the entered parameter on, then clears the fields and closes the dialog
    fun submitCustomParameter() {
        // The pair is built before the fields are cleared, so the callback gets the typed text
        // rather than empty strings.
        onAddCustomParameterRequest(newOtherParameterName.value to newOtherParameterValue.value)
        newOtherParameterName.value = ""
        newOtherParameterValue.value = ""
        // Setting this caller-owned flag to false is how the dialog is dismissed.
        shorAddCustomParameterDialog.value = false
    }

    Surface(
        shape = MaterialTheme.shapes.medium,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The navigation slot gets the same flag holder that submit sets to false.
            TopAppBar(
                title = {
                    Text(text = stringResource(R.string.analysis_params_title))
                },
                navigationIcon = { AnalysisParametersRightPanelTopBarActions(shorAddCustomParameterDialog) })

            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {

                // The field shows the holder's value, and each edit is passed with that holder to
                // AnalysisParametersRightPanelNameChanged, so the shown text is whatever the
                // holder holds on the next recomposition.
                OutlinedTextField(value = newOtherParameterName.value,
                    onValueChange = { updated ->
                        AnalysisParametersRightPanelNameChanged(newOtherParameterName, updated)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = stringResource(R.string.analysis_params_new_custom_name_label)) },
                    singleLine = true,
                    maxLines = 1
                )

                OutlinedTextField(value = newOtherParameterValue.value,
                    onValueChange = { updated ->
                        AnalysisParametersRightPanelValueChanged(newOtherParameterValue, updated)
                    },
                    modifier = Modifier
                        .onKeyEvent { event ->
                            if (event.key == Key.Enter) {
                                // Only KeyDown submits, so one press, which also sends a KeyUp,
                                // adds the parameter once; a name of "Weight" with a value of "  "
                                // is blank and is ignored.
                                if (event.type == KeyEventType.KeyDown &&
                                    !newOtherParameterName.value.isBlank() &&
                                    !newOtherParameterValue.value.isBlank()
                                ) {
                                    submitCustomParameter()
                                }
                                // Enter is consumed on both down and up, even when nothing was
                                // submitted, so it never reaches the text field.
                                true
                            } else {
                                // Any key other than Enter is passed on to the field for normal
                                // typing.
                                false
                            }
                        }
                        .fillMaxWidth(),
                    label = { Text(text = stringResource(R.string.analysis_params_new_custom_value_label)) },
                    singleLine = true,
                    maxLines = 1
                )

                // The enabled check matches the Enter-key check, so the button and the key accept
                // exactly the same input.
                TextButton(
                    onClick = ::submitCustomParameter,
                    enabled = !newOtherParameterName.value.isBlank() && !newOtherParameterValue.value.isBlank(),
                    modifier = Modifier.align(Alignment.End)
                ) {
                    Text(text = stringResource(id = R.string.analysis_params_customize_button_text))
                }
            }

        }

    }
}

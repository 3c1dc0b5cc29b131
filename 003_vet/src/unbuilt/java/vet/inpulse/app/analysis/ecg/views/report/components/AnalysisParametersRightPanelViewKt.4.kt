/*
 * Shows a side panel for ECG report "other parameters": a header row, a placeholder text when the
 * list passed in is empty, and two dialogs. Two remembered booleans decide whether the dialogs are
 * shown. The header buttons set them, and the dialogs' own callbacks clear them. The Add button
 * hands control straight to the caller through onOpenOtherParametersTableRequest. The
 * custom-parameter dialog gathers a name and value and passes them out as an EcgReportParameter
 * through onNewOtherParameterAddedRequest. The list is only read here, through
 * selectedOthersParameters, so any new entry shows up only if the caller updates that State.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add_custom_parameter_dialog_name_label
import zalnenex.app.generated.resources.add_custom_parameter_dialog_title
import zalnenex.app.generated.resources.add_custom_parameter_dialog_value_label
import zalnenex.app.generated.resources.add_other_parameter
import zalnenex.app.generated.resources.add_parameter
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.create
import zalnenex.app.generated.resources.no_other_parameters
import zalnenex.app.generated.resources.other_parameters
import zalnenex.app.generated.resources.others_parameters
import zalnenex.app.generated.resources.others_parameters_dialog_text
import zalnenex.app.generated.resources.others_parameters_tooltip
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView

/**
 * Takes the list as a State instead of a plain List so the read happens inside the grid content. A
 * change to the list then recomposes only the part of the panel that reads it.
 */
@Composable
fun AnalysisParametersRightPanelView(
    onOpenOtherParametersTableRequest: () -> Unit,
    onNewOtherParameterAddedRequest: (EcgReportParameter) -> Unit,
    selectedOthersParameters: State<List<EcgReportParameter>>,
    modifier: Modifier = Modifier,
) {
    // True while the custom-parameter dialog is shown. The Edit button sets it, and dismiss,
    // Cancel and Create clear it. remember keeps it across recompositions, but it is reset when
    // the panel leaves composition.
    val shorAddCustomParameterDialog = remember { mutableStateOf(false) }
    // True while the info dialog is shown. Only the Info button sets it, and only that dialog's
    // dismiss callback clears it.
    val showOtherParametersInfoDialog = remember { mutableStateOf(false) }

    Column(
        modifier = modifier,
    ) {
        // Adaptive(288.dp) fits as many columns as the width allows, each at least 288dp. For
        // example, 600dp of width available for columns gives two 300dp columns, and 500dp gives
        // one 500dp column.
        LazyVerticalStaggeredGrid(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            columns = StaggeredGridCells.Adaptive(288.dp),
            content = {
                item {
                    // The whole header sits in one grid item, so it stays together in a single
                    // column.
                    Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(Res.string.other_parameters),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        InpTooltipView(text = stringResource(Res.string.others_parameters_tooltip)) {
                            // Only flips the flag. The dialog itself is composed at the end of
                            // this function, outside the grid.
                            IconButton(onClick = { showOtherParametersInfoDialog.value = true }) {
                                Icon(Icons.Outlined.Info, contentDescription = null)
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        InpTooltipView(text = stringResource(Res.string.add_other_parameter)) {
                            // Copies the default colours and overrides only the container and
                            // content colours. The disabled colours keep their defaults.
                            IconButton(
                                onClick = onOpenOtherParametersTableRequest,
                                colors = IconButtonDefaults.iconButtonColors().copy(
                                    containerColor = MaterialTheme.colorScheme.primary,
                                    contentColor = MaterialTheme.colorScheme.onPrimary,
                                ),
                            ) {
                                Icon(Icons.Default.Add, contentDescription = null)
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        InpTooltipView(text = stringResource(Res.string.add_parameter)) {
                            // Opens the dialog defined below rather than calling back to the
                            // caller.
                            ElevatedButton(onClick = { shorAddCustomParameterDialog.value = true }) {
                                Icon(Icons.Default.Edit, contentDescription = null)
                            }
                        }
                    }
                }
                item {
                    // Keyed on emptiness alone, so the animation runs only when the list switches
                    // between empty and non-empty. The non-empty branch draws nothing, which
                    // leaves this item blank once parameters exist.
                    AnimatedContent(selectedOthersParameters.value.isEmpty()) { isEmpty ->
                        if (isEmpty) {
                            Text(
                                stringResource(Res.string.no_other_parameters),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            },
        )
    }

    // The dialog's content is composed only while the flag is true. Its remembered fields are
    // created again each time it opens, so they start empty.
    if (shorAddCustomParameterDialog.value) {
        // Name and value stay local until Create is pressed. Cancel or dismiss throws them away
        // without calling back.
        var newOtherParameterName by remember { mutableStateOf("") }
        var newOtherParameterValue by remember { mutableStateOf("") }
        // Create is enabled only when both fields have a non-space character. For example, name
        // "QT" with value "  " keeps it disabled. The text is passed on as typed, with no
        // trimming.
        InpDialog(
            onDismissRequest = { shorAddCustomParameterDialog.value = false },
            buttons = {
                DialogNegativeButton(
                    text = stringResource(Res.string.cancel),
                    onClick = { shorAddCustomParameterDialog.value = false },
                )
                DialogPositiveButton(
                    text = stringResource(Res.string.create),
                    enabled = newOtherParameterName.isNotBlank() && newOtherParameterValue.isNotBlank(),
                    onClick = {
                        onNewOtherParameterAddedRequest(
                            EcgReportParameter(
                                newOtherParameterName,
                                newOtherParameterValue,
                            ),
                        )
                        shorAddCustomParameterDialog.value = false
                        newOtherParameterName = ""
                        newOtherParameterValue = ""
                    },
                )
            }
        ) {
            // Heading for the dialog body, above the two input fields.
            Text(
                text = stringResource(Res.string.add_custom_parameter_dialog_title),
                style = MaterialTheme.typography.titleMedium,
            )
            // singleLine keeps Enter from adding a newline to the name.
            OutlinedTextField(
                value = newOtherParameterName,
                onValueChange = { newOtherParameterName = it },
                singleLine = true,
                label = { Text(text = stringResource(Res.string.add_custom_parameter_dialog_name_label)) },
            )
            // The value is free text like the name, and nothing here checks whether it is a
            // number.
            OutlinedTextField(
                value = newOtherParameterValue,
                onValueChange = { newOtherParameterValue = it },
                singleLine = true,
                label = { Text(text = stringResource(Res.string.add_custom_parameter_dialog_value_label)) },
            )
        }
    }

    // The info dialog has no buttons passed here, so it closes only through onDismissRequest.
    if (showOtherParametersInfoDialog.value) {
        InpInfoDialog(
            title = stringResource(Res.string.others_parameters),
            text = stringResource(Res.string.others_parameters_dialog_text),
            onDismissRequest = { showOtherParametersInfoDialog.value = false },
        )
    }
}

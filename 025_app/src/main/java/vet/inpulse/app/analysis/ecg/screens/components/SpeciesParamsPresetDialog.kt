package vet.inpulse.app.analysis.ecg.screens.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.analysis.ecg.data.SpeciesParamsPreset
import vet.inpulse.app.shared.utils.toSigProcSpecies
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.sigproc.detector.SpeciesParams
import vet.inpulse.sigproc.detector.params

/**
 * The species offered in both the preset picker and the custom base dropdown; any other
 * KnownSpecies is coerced to DOG wherever it reaches this dialog.
 */
private val SUPPORTED_BASE_SPECIES = listOf(KnownSpecies.DOG, KnownSpecies.CAT, KnownSpecies.HORSE, KnownSpecies.RODENT)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeciesParamsPresetDialog(
    current: SpeciesParamsPreset,
    onApply: (SpeciesParamsPreset) -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Editing state — discarded on cancel, committed on apply
    val initialIsCustom = current is SpeciesParamsPreset.Custom
    // Keyed on current so that a new preset passed in while the dialog is shown resets all editing
    // state instead of keeping stale edits.
    val isCustom = remember(current) { mutableStateOf(initialIsCustom) }

    // A base species outside SUPPORTED_BASE_SPECIES has no entry in the picker, so it is shown as
    // Dog.
    val selectedPreset = remember(current) {
        mutableStateOf<KnownSpecies>(
            current.baseSpecies.takeIf { it in SUPPORTED_BASE_SPECIES } ?: KnownSpecies.DOG
        )
    }

    val customName = remember(current) {
        mutableStateOf((current as? SpeciesParamsPreset.Custom)?.name ?: "")
    }
    // Seeded only from a Custom preset; for a species preset the custom fields start on Dog rather
    // than the current species, so switching to Custom does not inherit the selected species.
    val customBaseSpecies = remember(current) {
        mutableStateOf<KnownSpecies>(
            ((current as? SpeciesParamsPreset.Custom)?.baseSpecies)
                ?.takeIf { it in SUPPORTED_BASE_SPECIES }
                ?: KnownSpecies.DOG
        )
    }
    // Initial custom params come from the base species chosen above, so this must be declared
    // after customBaseSpecies. Later changes to the base species do not touch these params until
    // "Reset to base" is pressed.
    val customParams = remember(current) {
        mutableStateOf<SpeciesParams>(
            (current as? SpeciesParamsPreset.Custom)?.params
                ?: params(customBaseSpecies.value.toSigProcSpecies())
        )
    }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        title = { Text("Species Detection Preset") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Species / Custom toggle
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable { isCustom.value = false },
                ) {
                    // The Row's clickable and the RadioButton's onClick set the same value, so a
                    // tap on the label or on the button has the same effect.
                    RadioButton(
                        selected = !isCustom.value,
                        onClick = { isCustom.value = false },
                    )
                    Text("Species preset")
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable { isCustom.value = true },
                ) {
                    RadioButton(
                        selected = isCustom.value,
                        onClick = { isCustom.value = true },
                    )
                    Text("Custom")
                }

                // Both branches keep their state while hidden, so toggling back and forth keeps
                // the picker selection and the custom edits; only the mode chosen at Apply is
                // used.
                if (!isCustom.value) {
                    SpeciesPresetPicker(
                        selected = selectedPreset.value,
                        onSelect = { selectedPreset.value = it },
                    )
                } else {
                    // Custom name
                    OutlinedTextField(
                        value = customName.value,
                        onValueChange = { customName.value = it },
                        label = { Text("Preset name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // Whether the base species dropdown is open
                    var expanded by remember { mutableStateOf(false) }

                    // Base species + reset
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("Base:", style = MaterialTheme.typography.labelSmall)
                        // expanded is remembered inside the custom branch, so the menu closes
                        // whenever the Custom mode is left.
                        ExposedDropdownMenuBox(
                            expanded = expanded,
                            onExpandedChange = { expanded = it },
                            modifier = Modifier.width(160.dp),
                        ) {
                            // Read-only anchor that only shows the chosen base species;
                            // onValueChange is a no-op because the value is only set from the menu
                            // items.
                            OutlinedTextField(
                                value = customBaseSpecies.value.getSpeciesName(),
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Species") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
                            )
                            ExposedDropdownMenu(
                                expanded = expanded,
                                onDismissRequest = { expanded = false },
                            ) {
                                SUPPORTED_BASE_SPECIES.forEach { species ->
                                    DropdownMenuItem(
                                        text = { Text(species.getSpeciesName()) },
                                        onClick = {
                                            customBaseSpecies.value = species
                                            expanded = false
                                        },
                                    )
                                }
                            }
                        }
                        // Replaces every edited value with the defaults of the current base
                        // species; choosing a base species in the dropdown alone keeps the edited
                        // params.
                        TextButton(
                            onClick = {
                                customParams.value = params(customBaseSpecies.value.toSigProcSpecies())
                            },
                        ) {
                            Text("Reset to base")
                        }
                    }

                    SpeciesParamsEditor(
                        params = customParams.value,
                        onParamsChange = { customParams.value = it },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val result = if (isCustom.value) {
                        // A blank or whitespace-only name is saved as "Custom", so a custom preset
                        // never has an empty name.
                        SpeciesParamsPreset.Custom(
                            name = customName.value.ifBlank { "Custom" },
                            baseSpecies = customBaseSpecies.value,
                            params = customParams.value,
                        )
                    } else {
                        // Only the four supported species have their own preset; any other value
                        // falls back to Dog, matching the fallback used when the state is seeded.
                        when (selectedPreset.value) {
                            KnownSpecies.DOG -> SpeciesParamsPreset.Dog
                            KnownSpecies.CAT -> SpeciesParamsPreset.Cat
                            KnownSpecies.HORSE -> SpeciesParamsPreset.Horse
                            KnownSpecies.RODENT -> SpeciesParamsPreset.Rodent
                            else -> SpeciesParamsPreset.Dog
                        }
                    }
                    onApply(result)
                },
            ) {
                Text("Apply")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                Text("Cancel")
            }
        },
    )
}

/*
 * Lets the user pick the ECG species detection preset in a dialog: one of four built-in species
 * presets, or a custom preset with a name, a base species and hand-edited detector parameters.
 * SpeciesParamsPresetDialog holds all editing state, seeded from the current preset. It builds a
 * SpeciesParamsPreset and hands it to onApply only when Apply is pressed. Species choice goes
 * through SpeciesPresetPicker and PresetRow. Custom parameters go through SpeciesParamsEditor,
 * SpeciesParamsForm and the FloatField and IntField text fields, and each edit comes back up as a
 * modified copy of SpeciesParams. SpeciesParamsEditor passes a reset key to every field, so field
 * text is reseeded only when params are replaced from outside the form, never after the user's own
 * typing.
 */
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
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.shared.utils.getSpeciesName
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_ecg_species_selector_cat_description
import zalnenex.app.generated.resources.analysis_ecg_species_selector_dog_description
import zalnenex.app.generated.resources.analysis_ecg_species_selector_horse_description
import zalnenex.app.generated.resources.analysis_ecg_species_selector_rat_description
import zalnenex.app.generated.resources.species_param_min_r_description
import zalnenex.app.generated.resources.species_param_ngp_pt_description
import zalnenex.app.generated.resources.species_param_ngp_qrs_description
import zalnenex.app.generated.resources.species_param_scale_pt_description
import zalnenex.app.generated.resources.species_param_scale_qrs_description
import zalnenex.app.generated.resources.species_param_tc_description
import zalnenex.app.generated.resources.species_param_w_qrs_description
import zalnenex.app.generated.resources.species_param_wavelet_pt_lim_description
import zalnenex.app.generated.resources.species_param_wavelet_qrs_lim_description
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.window.Dialog
import androidx.compose.runtime.MutableState
import zalnenex.app.generated.resources.apply_button
import zalnenex.app.generated.resources.cancel_text
import zalnenex.app.generated.resources.presets_text
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.TextField

/**
 * The species offered both in preset mode and as custom base species, in display order. When the
 * dialog seeds its state, a species outside this list falls back to DOG.
 */
private val SUPPORTED_BASE_SPECIES = listOf(KnownSpecies.DOG, KnownSpecies.CAT, KnownSpecies.HORSE, KnownSpecies.RODENT)

/**
 * Every state holder below is remembered with current as key, so if the caller passes a different
 * preset while the dialog is shown, all edits are dropped and reseeded from it. Cancel and outside
 * dismissal only call onDismissRequest and report nothing. The opt-in is needed for the
 * experimental ExposedDropdownMenuBox API.
 */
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
    // Starts in custom mode only when current is already Custom. All state is remembered here,
    // outside the mode branches, so switching modes back and forth loses no edits on either side.
    val isCustom = remember(current) { mutableStateOf(initialIsCustom) }

    // Uses the current preset's base species whether current is a default or a custom one, e.g. a
    // Custom preset based on CAT preselects CAT. An unsupported species such as UNKNOWN gives DOG.
    val selectedPreset = remember(current) {
        mutableStateOf<KnownSpecies>(
            current.baseSpecies.takeIf { it in SUPPORTED_BASE_SPECIES } ?: KnownSpecies.DOG
        )
    }

    // Empty unless current is Custom. A blank name is replaced on apply.
    val customName = remember(current) {
        mutableStateOf((current as? SpeciesParamsPreset.Custom)?.name ?: "")
    }
    // Taken only from a Custom current preset. For a default preset such as InpulseDefault(CAT),
    // the custom base still starts as DOG, not CAT.
    val customBaseSpecies = remember(current) {
        mutableStateOf<KnownSpecies>(
            ((current as? SpeciesParamsPreset.Custom)?.baseSpecies)
                ?.takeIf { it in SUPPORTED_BASE_SPECIES }
                ?: KnownSpecies.DOG
        )
    }
    // A Custom current keeps its own params. Otherwise they start as the detector defaults of
    // customBaseSpecies (DOG at this point), so this must be declared after it. Picking a
    // different base species later leaves these untouched; only Reset to base reloads them.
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
                    // The radio button and the whole row both set the mode, so a tap on the label
                    // switches too.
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

                // Leaving custom mode removes the custom controls from composition, so the
                // dropdown's expanded flag below is created anew, and closed, each time custom
                // mode is shown again.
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
                        // The read-only text field is the menu's non-editable anchor, so tapping
                        // it opens the list. Picking an entry changes only the shown base species
                        // and what Reset to base loads.
                        ExposedDropdownMenuBox(
                            expanded = expanded,
                            onExpandedChange = { expanded = it },
                            modifier = Modifier.width(160.dp),
                        ) {
                            OutlinedTextField(
                                value = stringResource(customBaseSpecies.value.getSpeciesName()),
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
                                // Offers the same list as preset mode, so the custom base species
                                // always stays within SUPPORTED_BASE_SPECIES.
                                SUPPORTED_BASE_SPECIES.forEach { species ->
                                    DropdownMenuItem(
                                        text = { Text(stringResource(species.getSpeciesName())) },
                                        onClick = {
                                            customBaseSpecies.value = species
                                            expanded = false
                                        },
                                    )
                                }
                            }
                        }
                        // Loads the detector defaults of the chosen base species into
                        // customParams. SpeciesParamsEditor then sees params that differ from its
                        // last edit and reseeds all nine fields, e.g. base HORSE fills every field
                        // with the horse defaults.
                        TextButton(
                            onClick = {
                                customParams.value = params(customBaseSpecies.value.toSigProcSpecies())
                            },
                        ) {
                            Text("Reset to base")
                        }
                    }

                    // Each parsable keystroke in a field writes a whole new SpeciesParams into
                    // customParams, which comes back here as params on the next recomposition.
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
                        // Name, base species and params are used as they stand. A blank name such
                        // as "  " becomes "Custom".
                        SpeciesParamsPreset.Custom(
                            name = customName.value.ifBlank { "Custom" },
                            baseSpecies = customBaseSpecies.value,
                            params = customParams.value,
                        )
                    } else {
                        // Preset mode yields a default preset that carries only the species, no
                        // parameters. The else branch maps any species outside the four to DOG,
                        // matching the fallback used when selectedPreset is seeded.
                        when (selectedPreset.value) {
                            KnownSpecies.DOG -> SpeciesParamsPreset.InpulseDefault(KnownSpecies.DOG)
                            KnownSpecies.CAT -> SpeciesParamsPreset.InpulseDefault(KnownSpecies.CAT)
                            KnownSpecies.HORSE -> SpeciesParamsPreset.InpulseDefault(KnownSpecies.HORSE)
                            KnownSpecies.RODENT -> SpeciesParamsPreset.InpulseDefault(KnownSpecies.RODENT)
                            else -> SpeciesParamsPreset.InpulseDefault(KnownSpecies.DOG)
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

// The supported species, one selectable row each.
@Composable
private fun SpeciesPresetPicker(
    selected: KnownSpecies,
    onSelect: (KnownSpecies) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Rows are matched to selected by equality, so when selected is one of the listed species,
        // exactly one row is checked and shows its description.
        SUPPORTED_BASE_SPECIES.forEach { species ->
            PresetRow(
                species = species,
                selected = species == selected,
                onSelect = { onSelect(species) },
            )
        }
    }
}

// The parameter form of the custom preset. Values that come back from an edit in the form keep the
// typed text; params replaced from outside (e.g. "Reset to base") seed every field again.
@Composable
private fun SpeciesParamsEditor(
    params: SpeciesParams,
    onParamsChange: (SpeciesParams) -> Unit,
) {
    // The last params this editor received or produced. Each incoming params is compared with it
    // to tell the form's own edits apart from outside replacements.
    val lastEdited = remember { mutableStateOf(params) }
    // Bumped once per outside replacement and passed down as the fields' remember key. It starts
    // at 0.
    val resetKey = remember { mutableStateOf(0) }
    // Example: the user types "0.50" into tc, and the edited copy is stored in lastEdited before
    // it goes up. When it returns as params the two are equal, so the text stays "0.50" rather
    // than being rewritten. After Reset to base they differ, so resetKey goes from 0 to 1. The
    // increment happens before resetKey.value is read below, so the fields get the new key in this
    // same pass.
    if (params != lastEdited.value) {
        lastEdited.value = params
        resetKey.value++
    }
    // readOnly is false here, so every field accepts input.
    SpeciesParamsForm(
        params = params,
        resetKey = resetKey.value,
        readOnly = false,
        onParamsChange = { edited ->
            lastEdited.value = edited
            onParamsChange(edited)
        },
    )
}

// One selectable species row: radio button, species icon and name, plus a
// description that is shown only while the row is selected.
@Composable
private fun PresetRow(
		species: KnownSpecies,
		selected: Boolean,
		onSelect: () -> Unit,
) {
	Column(
		modifier = Modifier.fillMaxWidth(),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start,
	) {
		// selectable turns the whole row into one tap target with selection semantics; the radio
		// button calls the same onSelect.
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.selectable(
					selected = selected,
					onClick = onSelect,
				)
				.padding(vertical = 4.dp),
			horizontalArrangement = Arrangement.spacedBy(12.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			RadioButton(selected = selected, onClick = onSelect)
			Icon(
				imageVector = species.getIcon(),
				contentDescription = null,
				modifier = Modifier.size(24.dp),
			)
			Text(
				text = stringResource(species.getSpeciesName()),
				style = MaterialTheme.typography.bodyLarge,
			)
		}

		// Animates the description in and out whenever selected changes.
		AnimatedVisibility(selected) {
			Text(
				text = when (species) {
					KnownSpecies.DOG -> stringResource(Res.string.analysis_ecg_species_selector_dog_description)
					KnownSpecies.CAT -> stringResource(Res.string.analysis_ecg_species_selector_cat_description)
					// RODENT is described by the rat description resource.
					KnownSpecies.RODENT -> stringResource(Res.string.analysis_ecg_species_selector_rat_description)
					KnownSpecies.HORSE -> stringResource(Res.string.analysis_ecg_species_selector_horse_description)
					// Only the supported species are offered, so these have no description.
					KnownSpecies.UNKNOWN, KnownSpecies.MUSTELINA -> ""
				},
				style = MaterialTheme.typography.bodySmall,
				color = MaterialTheme.colorScheme.onSurfaceVariant,
			)
		}
	}
}

// The species parameter form: a column of float and int fields, one per detector parameter,
// each writing its edited value back through a change callback.
@Composable
private fun SpeciesParamsForm(
    params: SpeciesParams,
    resetKey: Any?,
    readOnly: Boolean,
    onParamsChange: (SpeciesParams) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each callback is remembered with params as a key because it copies from the params it
        // captured. With a stale params, editing scaleQrs after waveletQrsLim would copy the old
        // waveletQrsLim back and undo the first edit.
        FloatField(
            label = "waveletQrsLim",
            description = stringResource(Res.string.species_param_wavelet_qrs_lim_description),
            value = params.waveletQrsLim,
            resetKey = resetKey,
            readOnly = readOnly,
            onValueChange = remember(onParamsChange, params) {
                { value -> onParamsChange(params.copy(waveletQrsLim = value)) }
            },
        )
        FloatField(
            label = "waveletPtLim",
            description = stringResource(Res.string.species_param_wavelet_pt_lim_description),
            value = params.waveletPtLim,
            resetKey = resetKey,
            readOnly = readOnly,
            onValueChange = remember(onParamsChange, params) {
                { value -> onParamsChange(params.copy(waveletPtLim = value)) }
            },
        )
        FloatField(
            label = "scaleQrs",
            description = stringResource(Res.string.species_param_scale_qrs_description),
            value = params.scaleQrs,
            resetKey = resetKey,
            readOnly = readOnly,
            onValueChange = remember(onParamsChange, params) {
                { value -> onParamsChange(params.copy(scaleQrs = value)) }
            },
        )
        FloatField(
            label = "scalePt",
            description = stringResource(Res.string.species_param_scale_pt_description),
            value = params.scalePt,
            resetKey = resetKey,
            readOnly = readOnly,
            onValueChange = remember(onParamsChange, params) {
                { value -> onParamsChange(params.copy(scalePt = value)) }
            },
        )
        // ngpQrs and ngpPt are the only Int parameters, so they use IntField, which never passes
        // decimal text on.
        IntField(
            label = "ngpQrs",
            description = stringResource(Res.string.species_param_ngp_qrs_description),
            value = params.ngpQrs,
            resetKey = resetKey,
            readOnly = readOnly,
            onValueChange = remember(onParamsChange, params) {
                { value -> onParamsChange(params.copy(ngpQrs = value)) }
            },
        )
        IntField(
            label = "ngpPt",
            description = stringResource(Res.string.species_param_ngp_pt_description),
            value = params.ngpPt,
            resetKey = resetKey,
            readOnly = readOnly,
            onValueChange = remember(onParamsChange, params) {
                { value -> onParamsChange(params.copy(ngpPt = value)) }
            },
        )
        FloatField(
            label = "wQrs",
            description = stringResource(Res.string.species_param_w_qrs_description),
            value = params.wQrs,
            resetKey = resetKey,
            readOnly = readOnly,
            onValueChange = remember(onParamsChange, params) {
                { value -> onParamsChange(params.copy(wQrs = value)) }
            },
        )
        FloatField(
            label = "tc",
            description = stringResource(Res.string.species_param_tc_description),
            value = params.tc,
            resetKey = resetKey,
            readOnly = readOnly,
            onValueChange = remember(onParamsChange, params) {
                { value -> onParamsChange(params.copy(tc = value)) }
            },
        )
        FloatField(
            label = "minR",
            description = stringResource(Res.string.species_param_min_r_description),
            value = params.minR,
            resetKey = resetKey,
            readOnly = readOnly,
            onValueChange = remember(onParamsChange, params) {
                { value -> onParamsChange(params.copy(minR = value)) }
            },
        )
    }
}

/**
 * Text field for one Float parameter. It keeps its own text, so input toFloatOrNull rejects, such
 * as "" or "-", stays visible while params keep the last valid value. Typing 0.05 sends 0.0 at "0"
 * and 0.05 at "0.05". value is read only when the text is seeded, so a new value under the same
 * resetKey does not change what is shown.
 */
@Composable
private fun FloatField(
    label: String,
    description: String,
    value: Float,
    resetKey: Any?,
    readOnly: Boolean,
    onValueChange: (Float) -> Unit
) {
    // The text is reset to the given value whenever resetKey changes
    var text by remember(resetKey) { mutableStateOf(value.toString()) }

    // The shown text is updated before parsing on every keystroke, so the field never refuses a
    // character; only parsable text reaches onValueChange.
    OutlinedTextField(
        value = text,
        onValueChange = { newText ->
            text = newText
            newText.toFloatOrNull()?.let(onValueChange)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = { Text(description, style = MaterialTheme.typography.bodySmall) },
        readOnly = readOnly,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    )
}

/**
 * Same pattern for Int parameters. Text toIntOrNull rejects, such as "", "-", "2.5" or a number
 * beyond Int range, stays in the field but leaves the parameter at its last valid value.
 */
@Composable
private fun IntField(
    label: String,
    description: String,
    value: Int,
    resetKey: Any?,
    readOnly: Boolean,
    onValueChange: (Int) -> Unit
) {
    // The text is reset to the given value whenever resetKey changes
    var text by remember(resetKey) { mutableStateOf(value.toString()) }

    // KeyboardType.Number only selects a numeric keyboard; other characters can still arrive, and
    // they are filtered by the parse below.
    OutlinedTextField(
        value = text,
        onValueChange = { newText ->
            text = newText
            newText.toIntOrNull()?.let(onValueChange)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = { Text(description, style = MaterialTheme.typography.bodySmall) },
        readOnly = readOnly,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
}

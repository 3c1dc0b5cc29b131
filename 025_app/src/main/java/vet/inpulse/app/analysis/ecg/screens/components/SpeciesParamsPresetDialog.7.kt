package vet.inpulse.app.analysis.ecg.screens.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.shared.utils.getSpeciesName
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.sigproc.detector.SpeciesParams

private fun getDropdownExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setDropdownExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun getFloatFieldText(text: MutableState<String>): String = text.value

private fun setFloatFieldText(text: MutableState<String>, value: String) {
    text.value = value
}

private fun getIntFieldText(text: MutableState<String>): String = text.value

private fun setIntFieldText(text: MutableState<String>, value: String) {
    text.value = value
}

private fun onSpeciesParamsFormLowCutoffChanged(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    // Copies from the params given at this composition, so other fields keep the values they had
    // then. Only the low cutoff changes.
    onParamsChange(params.copy(lowCutoff = value))
}

private fun onSpeciesParamsFormHighCutoffChanged(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    // Copies from the params given at this composition and changes only the high cutoff.
    onParamsChange(params.copy(highCutoff = value))
}

private fun onSpeciesParamsFormRefractoryChanged(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    // Copies from the params given at this composition and changes only the refractory value.
    onParamsChange(params.copy(refractory = value))
}

// Keeps the raw text and only reports values that parse.
private fun onFloatFieldChange(
    text: MutableState<String>,
    newText: String,
    onValueChange: (Float) -> Unit,
) {
    setFloatFieldText(text, newText)
    // Text that doesn't parse, such as an empty field or a lone "-", is kept on screen but not
    // reported, so the last valid value stays in effect.
    newText.toFloatOrNull()?.let(onValueChange)
}

// Keeps the raw text and only reports values that parse.
private fun onIntFieldChange(
    text: MutableState<String>,
    newText: String,
    onValueChange: (Int) -> Unit,
) {
    setIntFieldText(text, newText)
    // Text such as "" or "1.5" is kept but never reported, so the last valid Int stays in effect.
    newText.toIntOrNull()?.let(onValueChange)
}

@Composable
private fun SpeciesParamsForm(
    params: SpeciesParams,
    resetKey: Any?,
    readOnly: Boolean,
    onParamsChange: (SpeciesParams) -> Unit,
) {
    // All three fields share resetKey, so changing it reloads every field from params at once.
    FloatField(
        label = stringResource(Res.string.sigproc_label_low_cutoff),
        description = stringResource(Res.string.sigproc_hint_low_cutoff),
        value = params.lowCutoff,
        resetKey = resetKey,
        readOnly = readOnly,
        onValueChange = { onSpeciesParamsFormLowCutoffChanged(onParamsChange, params, it) },
    )
    FloatField(
        label = stringResource(Res.string.sigproc_label_high_cutoff),
        description = stringResource(Res.string.sigproc_hint_high_cutoff),
        value = params.highCutoff,
        resetKey = resetKey,
        readOnly = readOnly,
        onValueChange = { onSpeciesParamsFormHighCutoffChanged(onParamsChange, params, it) },
    )
    FloatField(
        label = stringResource(Res.string.sigproc_label_refractory),
        description = stringResource(Res.string.sigproc_hint_refractory),
        value = params.refractory,
        resetKey = resetKey,
        readOnly = readOnly,
        onValueChange = { onSpeciesParamsFormRefractoryChanged(onParamsChange, params, it) },
    )
}

@Composable
private fun FloatField(
    label: String,
    description: String,
    value: Float,
    resetKey: Any?,
    readOnly: Boolean,
    onValueChange: (Float) -> Unit,
) {
    // Recreated when resetKey changes so the field shows the new value.
    val text = remember(resetKey) { mutableStateOf(value.toString()) }
    TextField(
        value = getFloatFieldText(text),
        onValueChange = { newText -> onFloatFieldChange(text, newText, onValueChange) },
        label = { Text(label) },
        supportingText = { Text(description) },
        readOnly = readOnly,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun IntField(
    label: String,
    description: String,
    value: Int,
    resetKey: Any?,
    readOnly: Boolean,
    onValueChange: (Int) -> Unit,
) {
    // Recreated when resetKey changes so the field shows the new value.
    val text = remember(resetKey) { mutableStateOf(value.toString()) }
    TextField(
        value = getIntFieldText(text),
        onValueChange = { newText -> onIntFieldChange(text, newText, onValueChange) },
        label = { Text(label) },
        supportingText = { Text(description) },
        readOnly = readOnly,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BaseSpeciesDropdown(
    selected: KnownSpecies,
    onSelect: (KnownSpecies) -> Unit,
) {
    // Kept across recompositions without a key, so the menu's open state is not tied to the
    // selected species.
    val expanded = remember { mutableStateOf(false) }
    Text(stringResource(Res.string.sigproc_label_base_species))
    ExposedDropdownMenuBox(
        expanded = getDropdownExpanded(expanded),
        onExpandedChange = { setDropdownExpanded(expanded, it) },
    ) {
        // Read-only with a no-op onValueChange, so the shown species changes only through a menu
        // pick reported by onSelect.
        TextField(
            value = stringResource(getSpeciesName(selected)),
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            leadingIcon = {
                Icon(
                    imageVector = getIcon(selected),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
            },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = getDropdownExpanded(expanded))
            },
            modifier = Modifier.fillMaxWidth().menuAnchor(),
        )
        ExposedDropdownMenu(
            expanded = getDropdownExpanded(expanded),
            onDismissRequest = { setDropdownExpanded(expanded, false) },
        ) {
            // Only species in SUPPORTED_BASE_SPECIES can be picked. If the selected species is not
            // in that list, it still shows here but cannot be chosen again from the menu.
            SUPPORTED_BASE_SPECIES.forEach { species ->
                DropdownMenuItem(
                    text = { Text(stringResource(getSpeciesName(species))) },
                    onClick = {
                        onSelect(species)
                        setDropdownExpanded(expanded, false)
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = getIcon(species),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                        )
                    },
                )
            }
        }
    }
}

package vet.inpulse.app.analysis.ecg.screens.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.apply_button
import zalnenex.app.generated.resources.cancel_text
import zalnenex.app.generated.resources.presets_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.sigproc.detector.SpeciesParams

/**
 * An empty list means no preset rows are drawn.
 */
private val SUPPORTED_BASE_SPECIES = emptyList<KnownSpecies>()

@Composable
private fun ApplyButton(
    isCustom: MutableState<Boolean>,
    customName: MutableState<String>,
    customBaseSpecies: MutableState<KnownSpecies>,
    customParams: MutableState<SpeciesParams>,
    selectedPreset: MutableState<KnownSpecies>,
    onApply: (SpeciesParams) -> Unit,
) {
    // The click lambda is remembered against the state holders and onApply, so recomposition
    // reuses one instance until one of them is replaced; the lambda reads the states when clicked,
    // not when built.
    TextButton(
        onClick = remember(
            isCustom,
            customName,
            customBaseSpecies,
            customParams,
            selectedPreset,
            onApply,
        ) {
            {
                applyPreset(
                    onApply = onApply,
                    isCustom = isCustom,
                    customName = customName,
                    customBaseSpecies = customBaseSpecies,
                    customParams = customParams,
                    selectedPreset = selectedPreset,
                )
            }
        },
    ) { Text(stringResource(Res.string.apply_button)) }
}

@Composable
private fun DismissButton(onDismissRequest: () -> Unit) {
    TextButton(onClick = onDismissRequest) { Text(stringResource(Res.string.cancel_text)) }
}

@Composable
private fun SpeciesParamsPresetDialogContent(
    isCustom: MutableState<Boolean>,
    customName: MutableState<String>,
    customBaseSpecies: MutableState<KnownSpecies>,
    customParams: MutableState<SpeciesParams>,
    selectedPreset: MutableState<KnownSpecies>,
) {
    // Vertical scroll keeps every row reachable when the list is taller than the dialog.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(Res.string.presets_text),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // With SUPPORTED_BASE_SPECIES empty this loop adds no rows, so the custom row is the only
        // choice shown.
        for (species in SUPPORTED_BASE_SPECIES) {
            PresetRow(
                species = species,
                selected = !readIsCustom(isCustom) && readSelectedPreset(selectedPreset) == species,
                onSelect = remember(isCustom, selectedPreset, species) {
                    { selectPreset(species, isCustom, selectedPreset) }
                },
            )
        }

        // CustomRow gets plain values read here, so a change to any of these states recomposes
        // this content; only the callbacks hold the MutableState objects.
        CustomRow(
            isCustom = readIsCustom(isCustom),
            customName = readCustomName(customName),
            customBaseSpecies = readCustomBaseSpecies(customBaseSpecies),
            customParams = readCustomParams(customParams),
            onSelectCustom = remember(isCustom) { { writeIsCustom(isCustom, true) } },
            onCustomNameChange = remember(customName) { { name -> updateCustomName(customName, name) } },
            onCustomBaseSpeciesChange =
                remember(
                    customBaseSpecies,
                    customParams,
                ) { { species -> updateCustomBaseSpecies(customBaseSpecies, customParams, species) } },
            onCustomParamsChange =
                remember(
                    customParams,
                ) { { params -> updateCustomParams(customParams, params) } },
        )
    }
}

private fun readCustomParams(customParams: MutableState<SpeciesParams>): SpeciesParams = customParams.value

private fun writeCustomParams(
    customParams: MutableState<SpeciesParams>,
    params: SpeciesParams,
) {
    customParams.value = params
}

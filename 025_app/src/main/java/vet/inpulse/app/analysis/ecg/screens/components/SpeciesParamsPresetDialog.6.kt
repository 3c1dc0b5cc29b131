package vet.inpulse.app.analysis.ecg.screens.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.utils.toSigProcSpecies
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.sigproc.detector.SpeciesParams
import vet.inpulse.sigproc.detector.params

// Expanded content of a preset row: the species' default parameters, shown read-only.
@Suppress("MagicNumber")
@Composable
private fun AnimatedVisibilityScope.presetRowContent(species: KnownSpecies) {
    // Start padding of 48.dp matches the custom row, so preset and custom content line up.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 48.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // resetKey is the species, so the form's local state is rebuilt when a different preset
        // row is shown; onParamsChange does nothing because the form is read-only.
        SpeciesParamsForm(
            params = params(species.toSigProcSpecies()),
            resetKey = species,
            readOnly = true,
            onParamsChange = {},
        )
    }
}

// Expanded content of the custom row: name, base species and editable parameters.
@Suppress("LongParameterList", "MagicNumber")
@Composable
private fun AnimatedVisibilityScope.customRowContent(
    name: String,
    onNameChange: (String) -> Unit,
    baseSpecies: KnownSpecies,
    onBaseSpeciesChange: (KnownSpecies) -> Unit,
    params: SpeciesParams,
    onParamsChange: (SpeciesParams) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 48.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // singleLine keeps the preset name from holding line breaks.
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            label = { Text("Preset name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        BaseSpeciesDropdown(
            selected = baseSpecies,
            onSelect = onBaseSpeciesChange,
        )
        // resetKey follows the base species, so switching it resets the form's state to the new
        // params instead of keeping values typed for the old species.
        SpeciesParamsForm(
            params = params,
            resetKey = baseSpecies,
            readOnly = false,
            onParamsChange = onParamsChange,
        )
    }
}

// Callbacks used by the parameter form; each copies the params with one changed value.
private fun changeFirstParam(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    // copy keeps every other field unchanged; the caller must pass the latest params, or edits
    // made since then to other fields are lost.
    onParamsChange(
        params.copy(
            pEndMs = value,
        ),
    )
}

private fun changeSecondParam(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    onParamsChange(
        params.copy(
            ppTMinMs = value,
        ),
    )
}

private fun changeThirdParam(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    onParamsChange(
        params.copy(
            tEndMs = value,
        ),
    )
}

private fun changeFourthParam(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    onParamsChange(
        params.copy(
            qEndMs = value,
        ),
    )
}

/**
 * Zero-crossing counts are Int, unlike the millisecond fields, which are Float.
 */
private fun changeFifthParam(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Int,
) {
    onParamsChange(
        params.copy(
            ppZeroCrossing = value,
        ),
    )
}

private fun changeSixthParam(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Int,
) {
    onParamsChange(
        params.copy(
            tZeroCrossing = value,
        ),
    )
}

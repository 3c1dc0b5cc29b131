package vet.inpulse.app.analysis.ecg.screens.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.species_param_min_r_description
import zalnenex.app.generated.resources.species_param_ngp_pt_description
import zalnenex.app.generated.resources.species_param_ngp_qrs_description
import zalnenex.app.generated.resources.species_param_scale_pt_description
import zalnenex.app.generated.resources.species_param_scale_qrs_description
import zalnenex.app.generated.resources.species_param_tc_description
import zalnenex.app.generated.resources.species_param_w_qrs_description
import zalnenex.app.generated.resources.species_param_wavelet_pt_lim_description
import zalnenex.app.generated.resources.species_param_wavelet_qrs_lim_description
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.sigproc.detector.SpeciesParams

// The species parameter form: a column of float and int fields, one per detector parameter,
// each writing its edited value back through a change callback.
@Composable
private fun SpeciesParamsForm(
    params: SpeciesParams,
    resetKey: Any?,
    readOnly: Boolean,
    onParamsChange: (SpeciesParams) -> Unit,
) {
    // Every field gets the same resetKey and readOnly flag, so one change to either reaches the
    // whole form at once. The labels are the SpeciesParams property names written as literal,
    // untranslated text, and only the descriptions come from string resources. Renaming a property
    // therefore needs the matching label edited by hand.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The remember keys include params, so each callback is rebuilt whenever any field
        // changes. If the key were dropped, a callback would keep copying an old params and would
        // undo edits made in other fields since. Each callback replaces exactly one property, and
        // every other value comes from the params of the current composition.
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
        // ngpQrs and ngpPt are integer parameters, so they use IntField. Switching either one to
        // FloatField would not match the Int type that the copy call expects.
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
        // The form does no range or consistency checks between fields. Whatever value a field
        // emits goes straight into the copy and is passed to onParamsChange.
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
        // minR is the last field. Fields appear in the order they are declared here, which does
        // not have to match the property order in SpeciesParams.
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

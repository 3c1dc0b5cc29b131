/*
 * Bundles a parameter callback and three Compose state holders into a no-argument function object
 * that forwards them to addOtherParameterAction when invoked.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.runtime.MutableState
import vet.inpulse.core.models.model.EcgReportParameter

/**
 * Implementing () -> Unit lets an instance stand wherever a plain lambda is expected.
 */
private class AddOtherParameterAction(
    private val onAddCustomParameterRequest: (parameter: EcgReportParameter) -> Unit,
    private val newOtherParameterNameState: MutableState<String>,
    private val newOtherParameterValueState: MutableState<String>,
    private val showAddCustomParameterDialogState: MutableState<Boolean>
) : () -> Unit {
    /**
     * The holders themselves are passed, not snapshots of their values.
     */
    override fun invoke() = addOtherParameterAction(
        onAddCustomParameterRequest,
        newOtherParameterNameState,
        newOtherParameterValueState,
        showAddCustomParameterDialogState
    )
}

/*
 * Wraps addOtherParameterAction as a no-argument callback that holds the request handler and three
 * mutable states and forwards them in the same order on each call.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.runtime.MutableState
import vet.inpulse.core.models.model.EcgReportParameter

private class AddOtherParameterAction(
    private val onAddCustomParameterRequest: (EcgReportParameter) -> Unit,
    private val newOtherParameterName: MutableState<String>,
    private val newOtherParameterValue: MutableState<String>,
    private val showAddCustomParameterDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The MutableState holders are passed, not their values, so current contents are seen at call
     * time.
     */
    override fun invoke() {
        addOtherParameterAction(
            onAddCustomParameterRequest,
            newOtherParameterName,
            newOtherParameterValue,
            showAddCustomParameterDialog,
        )
    }
}

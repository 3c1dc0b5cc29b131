/*
 * Wraps addOtherParameterAction as a no-argument callback, holding the add request and three
 * pieces of Compose state. Because it keeps the MutableState objects rather than their values, the
 * called function sees whatever they hold at call time.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.runtime.MutableState

import vet.inpulse.core.models.model.EcgReportParameter

internal class AddOtherParameterAction(
    private val onAddCustomParameterRequest: (EcgReportParameter) -> Unit,
    private val newOtherParameterName: MutableState<String>,
    private val newOtherParameterValue: MutableState<String>,
    private val shorAddCustomParameterDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        addOtherParameterAction(
            onAddCustomParameterRequest,
            newOtherParameterName,
            newOtherParameterValue,
            shorAddCustomParameterDialog
        )
    }

}

/*
 * Key event handler that runs addOtherParameterAction with the held request handler and mutable
 * states when the key is Enter, and reports whether it handled the event.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import vet.inpulse.core.models.model.EcgReportParameter

private class AddOtherParameterOnEnter(
    private val onAddCustomParameterRequest: (EcgReportParameter) -> Unit,
    private val newOtherParameterName: MutableState<String>,
    private val newOtherParameterValue: MutableState<String>,
    private val showAddCustomParameterDialog: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        // Only Key.Enter runs the action.
        return if (it.key == Key.Enter) {
            addOtherParameterAction(
                onAddCustomParameterRequest,
                newOtherParameterName,
                newOtherParameterValue,
                showAddCustomParameterDialog,
            )
            // True marks the event as consumed; any other key returns false so other handlers
            // still receive it.
            true
        } else {
            false
        }
    }
}

/*
 * Turns an Enter key press into a request to add a custom ECG report parameter, passing the
 * callback and the caller's three mutable states to addOtherParameterAction.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import vet.inpulse.core.models.model.EcgReportParameter

/**
 * Implements the function type itself, so an instance fits any (KeyEvent) -> Boolean key-handler
 * slot while holding the caller's MutableState objects, not snapshots of their values.
 */
private class AddOtherParameterOnEnterKey(
    private val onAddCustomParameterRequest: (EcgReportParameter) -> Unit,
    private val newOtherParameterName: MutableState<String>,
    private val newOtherParameterValue: MutableState<String>,
    private val shorAddCustomParameterDialog: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    /**
     * Returns true only for Enter, after running the add action, so the event is consumed; other
     * keys return false and pass on.
     */
    override fun invoke(keyEvent: KeyEvent) =
        when {
            keyEvent.key == Key.Enter -> {
                // Enter produces both a down and an up event, so acting only on KeyDown keeps one
                // press to one add.
                if (keyEvent.type == KeyEventType.KeyDown) {
                    addOtherParameterAction(
                        onAddCustomParameterRequest,
                        newOtherParameterName,
                        newOtherParameterValue,
                        shorAddCustomParameterDialog
                    )
                }
                // Returned for the Enter release too, so neither half of the press passes on.
                true
            }

            else -> {
                false
            }
        }
}

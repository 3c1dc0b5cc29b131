/*
 * Implements a key-event callback that, on the Enter key, runs addOtherParameterAction with the
 * add-request callback and the three mutable states for the new parameter's name, value and dialog
 * flag, then returns true to mark the event consumed. Any other key returns false so the event
 * goes on to other handlers.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

import vet.inpulse.core.models.model.EcgReportParameter

/**
 * Обработчик события нажатия клавиши ENTER, добавляющий новый показатель.
 */
class EnterKeyAddParameterHandler(
    private val onAddCustomParameterRequest: (parameter: EcgReportParameter) -> Unit,
    private val newOtherParameterName: MutableState<String>,
    private val newOtherParameterValue: MutableState<String>,
    private val shorAddCustomParameterDialog: MutableState<Boolean>
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only the key is compared, not the event type.
        if (event.key == Key.Enter) {
            addOtherParameterAction(
                onAddCustomParameterRequest,
                newOtherParameterName,
                newOtherParameterValue,
                shorAddCustomParameterDialog
            )
            return true
        }
        return false
    }
}

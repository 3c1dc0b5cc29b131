/*
 * Key handler that runs addOtherParameterAction when Enter is pressed, using the same add request
 * and Compose state as AddOtherParameterAction. The Boolean result follows Compose key-event
 * handling, where true marks the event as consumed.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import vet.inpulse.core.models.model.EcgReportParameter

internal class AddParameterOnEnterKey(
    private val onAddCustomParameterRequest: (EcgReportParameter) -> Unit,
    private val newOtherParameterName: MutableState<String>,
    private val newOtherParameterValue: MutableState<String>,
    private val shorAddCustomParameterDialog: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        when (it.key) {
            Key.Enter -> {
                // Only KeyDown triggers the add, so one press adds once even though the key-up
                // also arrives.
                if (it.type == KeyEventType.KeyDown) {
                    addOtherParameterAction(
                        onAddCustomParameterRequest,
                        newOtherParameterName,
                        newOtherParameterValue,
                        shorAddCustomParameterDialog
                    )
                }
                // Enter is reported as consumed for both down and up, while any other key returns
                // false and passes on.
                return true
            }

            else -> return false
        }
    }
}

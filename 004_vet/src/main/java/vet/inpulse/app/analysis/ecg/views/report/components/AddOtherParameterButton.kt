/*
 * Shows a close icon button that writes false into the caller's dialog-visibility state when
 * tapped; it never sets the state to true.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class AddOtherParameterButton(
    private val shorAddCustomParameterDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = {
            shorAddCustomParameterDialog.value = false
        }) {
            // A null contentDescription gives accessibility services no label for this icon.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null
            )
        }
    }
}

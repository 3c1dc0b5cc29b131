/*
 * Renders a button that hides the access-option-changed dialog by setting its shared state to
 * false.
 */
package vet.inpulse.app.root.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun AccessOptionChangedButton(showAccessOptionChangedDialog: MutableState<Boolean>) {
    // Keyed on the state holder, so a new lambda is built only when a different MutableState is
    // passed.
    val onClick = remember(showAccessOptionChangedDialog) {
        { showAccessOptionChangedDialog.value = false }
    }

    Button(onClick = onClick) {
        Text(Strings.Ui.closeDialog)
    }
}

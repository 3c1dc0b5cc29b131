/*
 * Renders the Cancel button of the delete-phrase confirmation dialog. Tapping it sets the shared
 * dialog flag to false, which closes the dialog without deleting anything.
 */
package vet.inpulse.app.phrase_bank.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import org.jetbrains.compose.resources.stringResource

internal class DeletePhraseCancelButton(
    private val openDeletePhraseConfirmationDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The remember call has no keys, so one lambda is kept across recompositions and always
        // writes to the flag captured when the button was first composed.
        TextButton(onClick = remember {
            val onTap: () -> Unit = { openDeletePhraseConfirmationDialog.value = false }
            onTap
        }) {
            Text(stringResource(Res.string.cancel))
        }
    }
}

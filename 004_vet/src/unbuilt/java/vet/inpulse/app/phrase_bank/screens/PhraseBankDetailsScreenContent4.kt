/*
 * Renders a row of actions for the phrase details screen: a delete icon and a save check icon.
 * Delete only raises the shared confirmation flag. Save calls the view model directly and is gated
 * by the change and validation state.
 */
package vet.inpulse.app.phrase_bank.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import vet.inpulse.app.phrase_bank.viewModels.PhraseBankDetailValidationState
import vet.inpulse.app.phrase_bank.viewModels.PhraseBankDetailViewModel

internal class PhraseBankDetailsScreenContent4(
    private val vm: PhraseBankDetailViewModel,
    private val openDeletePhraseConfirmationDialog: MutableState<Boolean>,
    private val hasChanges: State<Boolean>,
    private val validation: State<PhraseBankDetailValidationState>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Nothing is deleted here. The flag is shared with the confirmation dialog, whose delete
        // button calls vm.delete() and whose cancel button clears the flag.
        IconButton(onClick = remember {
            val onTap: () -> Unit = { openDeletePhraseConfirmationDialog.value = true }
            onTap
        }) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
        // Save is enabled only when there are changes and validation passes. For example,
        // hasChanges true with an invalid state gives false, and so does a valid state with no
        // changes. Reading both values during composition recomposes the button when either one
        // changes.
        IconButton(
            onClick = remember(vm) {
                val onTap: () -> Unit = { vm.save() }
                onTap
            },
            enabled = hasChanges.value && validation.value.isValid()
        ) {
            Icon(Icons.Default.Check, contentDescription = null)
        }
    }
}

/*
 * Holds the same three fields as BackPressAction and makes the same onBackPressed call, so
 * invoking either one gives an identical result.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cafe.adriel.voyager.navigator.Navigator

class ConfirmBackPressAction(
    private val navigator: Navigator,
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = onBackPressed(
        navigator = navigator,
        hasChanges = hasChanges,
        confirmDiscardChangesDialog = confirmDiscardChangesDialog,
    )
}

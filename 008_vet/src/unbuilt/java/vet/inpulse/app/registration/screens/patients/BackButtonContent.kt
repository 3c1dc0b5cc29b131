/*
 * Renders the back icon button for the patient profile screen as an object that can be passed as a
 * composable slot. A click hands the navigator, the unsaved-changes flag and the discard-dialog
 * state to onBackClicked.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cafe.adriel.voyager.navigator.Navigator

/**
 * The state holders are passed on rather than their values, so onBackClicked reads them at click
 * time, not at composition.
 */
private class BackButtonContent(
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
    private val navigator: Navigator,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // UI tests find this button by its test tag.
        IconButton(
            onClick = {
                onBackClicked(
                    navigator = navigator,
                    hasChanges = hasChanges,
                    confirmDiscardChangesDialog = confirmDiscardChangesDialog,
                )
            },
            content = backIcon,
            modifier = Modifier.testTag("patientProfileBackButton")
        )
    }
}

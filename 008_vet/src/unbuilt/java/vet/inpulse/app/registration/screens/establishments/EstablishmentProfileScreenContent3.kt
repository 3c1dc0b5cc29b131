/*
 * Back button of the profile top app bar. Its click handler is an instance of
 * `EstablishmentProfileScreenContent3_1_1`, which must therefore be a `() -> Unit`. That instance
 * is given the navigator, the has-changes state and the discard-confirmation flag.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

class EstablishmentProfileScreenContent3(
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
    private val navigator: Navigator
) {
    /**
     * Navigation back button of the top app bar.
     */
    @Composable
    operator fun invoke() {
        // The state holders themselves are passed rather than their current values. As a result,
        // the remembered handler is rebuilt only when one of the three objects changes, not when
        // `hasChanges` flips.
        val onClick = remember<() -> Unit>(hasChanges, confirmDiscardChangesDialog, navigator) {
            EstablishmentProfileScreenContent3_1_1(navigator, hasChanges, confirmDiscardChangesDialog)
        }
        IconButton(
            onClick = onClick,
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
        )
    }
}

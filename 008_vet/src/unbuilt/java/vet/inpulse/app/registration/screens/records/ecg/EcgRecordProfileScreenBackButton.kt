/*
 * Renders the top-bar back arrow. Its click behavior is handed to
 * EcgRecordProfileScreenContent3Action, which is built from the navigator, the unsaved-changes
 * state and the discard-confirmation flag.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal class EcgRecordProfileScreenBackButton(
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
    private val navigator: Navigator,
) {
    @Composable
    operator fun invoke() {
        // The state holders themselves, not their current values, are passed to the action object.
        IconButton(
            onClick = EcgRecordProfileScreenContent3Action(
                navigator,
                hasChanges,
                confirmDiscardChangesDialog
            ),
        ) {
            // The icon carries a localized content description, so screen readers announce the
            // button even though it shows no text.
            Icon(
                painter = painterResource(CoreDesignSystemRes.drawable.arrow_back),
                contentDescription = stringResource(Res.string.back),
            )
        }
    }
}

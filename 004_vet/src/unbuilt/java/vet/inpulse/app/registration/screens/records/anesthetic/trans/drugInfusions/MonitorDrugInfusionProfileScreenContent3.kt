/*
 * Renders a close icon button whose click handler is an object built from the navigator, a
 * read-only changes flag and a writable discard-dialog flag. The handler is remembered, keyed on
 * those three references.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import org.jetbrains.compose.resources.stringResource

class MonitorDrugInfusionProfileScreenContent3(
    private val hasChangesDelegate: State<Boolean>,
    private val confirmDiscardChangesDialogDelegate: MutableState<Boolean>,
    private val navigator: Navigator
) {

    @Composable
    fun Content() {

        // Keying remember on all three inputs keeps one handler across recompositions. If any of
        // the delegates or the navigator is swapped for a different instance, a new handler is
        // built.
        val onClick = remember(hasChangesDelegate, confirmDiscardChangesDialogDelegate, navigator) {
            MonitorDrugInfusionProfileScreenContent311(
                navigator = navigator,
                hasChangesDelegate = hasChangesDelegate,
                confirmDiscardChangesDialogDelegate = confirmDiscardChangesDialogDelegate
            )
        }

        // The cancel string resource is the icon's accessibility label, so the button is announced
        // even though it shows no text.
        IconButton(onClick = onClick) {
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = stringResource(Res.string.cancel)
            )
        }
    }
}

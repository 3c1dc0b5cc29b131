/*
 * Renders the lock-icon button that sends an unlock request, as a composable function object
 * holding the caller's states. It enables itself from reasonIsValid and, on press, hands the
 * current reason text to onUnlockRequest. The caller must keep reasonIsValid in step with reason.
 */
package vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.unlock_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.InpElevatedButton

class UnlockButton(
    private val onUnlockRequest: (String) -> Unit,
    private val reasonIsValid: State<Boolean>,
    private val reason: MutableState<String>
) : @Composable () -> Unit{
    @Composable
    override fun invoke() {
        val primary = MaterialTheme.colorScheme.primary
        val onPrimary = MaterialTheme.colorScheme.onPrimary
        // Reading reasonIsValid.value here subscribes the button to that state, so it recomposes
        // when validity flips.
        InpElevatedButton(
            buttonText = stringResource(Res.string.unlock_text),
            enabled = reasonIsValid.value,
            backgroundColor = primary,
            contentColor = onPrimary,
            icon = {
                Icon(Icons.Default.Lock, contentDescription = null)
            },
            onButtonPress = {
                onUnlockRequest(reason.value)
            }
        )
    }
}

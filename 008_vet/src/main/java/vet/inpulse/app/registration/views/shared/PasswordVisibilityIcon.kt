/*
 * Draws an eye icon whose image and accessibility description both follow a shared boolean state,
 * so toggling that state swaps them together.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.hide_password_icon_description
import zalnenex.app.generated.resources.show_password_icon_description
import org.jetbrains.compose.resources.stringResource

class PasswordVisibilityIcon(
    private val isPasswordRevealed: MutableState<Boolean>
) : (@Composable () -> Unit) {

    @Composable
    override fun invoke() {
        // Revealed shows the open eye and describes the hide action; otherwise it shows the
        // crossed eye and the show action. Reading the state here recomposes the icon on each
        // change.
        Icon(
            imageVector = if (isPasswordRevealed.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
            contentDescription = if (isPasswordRevealed.value) stringResource(Res.string.hide_password_icon_description)
            else stringResource(Res.string.show_password_icon_description)
        )
    }
}

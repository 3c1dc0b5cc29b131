/*
 * An icon button that closes the age picker dialog by calling the dismiss callback.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class AgePickerDialogCloseIconButton(
    private val onDismissRequest: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The callback runs on every tap. The icon has no content description.
        IconButton(
            onClick = { onDismissRequest() },
            content = { Icon(imageVector = Icons.Rounded.Close, contentDescription = null) },
        )
    }
}

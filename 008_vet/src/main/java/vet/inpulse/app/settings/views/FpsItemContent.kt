/*
 * Renders the FPS toggle as a Switch in a RowOrColumnScope, showing showFps and passing each
 * toggle straight to the callback.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.views.RowOrColumnScope

internal class FpsItemContent(
    private val showFps: Boolean,
    private val onShowFpsChanged: (Boolean) -> Unit,
) {
    @Composable
    operator fun RowOrColumnScope.invoke(
        contentPadding: PaddingValues,
    ) {
        // The switch is controlled: it only changes once the caller rebuilds this object with a
        // new showFps.
        Switch(
            checked = showFps,
            onCheckedChange = onShowFpsChanged,
            modifier = Modifier.padding(contentPadding),
        )
    }
}

/*
 * Shows device-binding controls: with a device, its details and a button to unlink it; with none,
 * a single button to link one. The two callbacks are given at construction and passed unchanged as
 * click handlers, so the class keeps no state and the caller decides what linking and unlinking
 * do.
 */
package vet.inpulse.app.settings.views

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.link_device
import zalnenex.app.generated.resources.unlink_device
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.DefaultButton
import vet.inpulse.miroza.core.locator.DeviceInfo

/**
 * Called like a function, as content(scope, device), so the caller builds it once with its
 * callbacks and calls it during composition.
 */
internal class DeviceActionsContent(
    private val unbidDeviceRequest: () -> Unit,
    private val bindDeviceRequest: () -> Unit,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        device: DeviceInfo?,
    ) {
        // The 32dp start padding indents the column, and Alignment.End pushes each button to the
        // right edge.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(
                    start = 32.dp,
                    top = 4.dp,
                    bottom = 4.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // Only the null check picks the branch: a non-null device shows its details plus
            // unlink, and null shows only the link button.
            if (device != null) {
                // fillMaxWidth lets the details span the full row even though the column aligns
                // children to the end.
                DeviceInfoView(Modifier.fillMaxWidth(), device)
                DefaultButton(
                    onClick = unbidDeviceRequest,
                    text = stringResource(Res.string.unlink_device)
                )
            } else {
                DefaultButton(
                    onClick = bindDeviceRequest,
                    text = stringResource(Res.string.link_device)
                )
            }
        }
    }
}

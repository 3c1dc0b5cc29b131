/*
 * Draws a full-width divider and then the devices drawer entry within one lazy list item. Tapping
 * the entry sends the devices request to the callback given at construction. The class stores only
 * that callback and exposes a composable invoke operator, so an instance is called like a
 * function.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import vet.inpulse.app.R

internal class RootDrawerDevicesItem(
    private val onScreenRequest: (RootDrawerScreenRequest) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The divider comes first inside the same item, so it separates the devices entry from
        // whatever sits above it in the drawer list. It is emitted on every call, not only when
        // something comes before it.
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth()
        )
        NavigationDrawerItem(
            label = {
                Text(
                    text = stringResource(
                        id = R.string.devices
                    )
                )
            },
            selected = false,
            onClick = {
                onScreenRequest(RootDrawerScreenRequest.DEVICES)
            },
            icon = {
                Icon(
                    imageVector = Icons.Default.Devices,
                    contentDescription = stringResource(
                        id = R.string.devices
                    )
                )
            }
        )
    }
}

/*
 * Draws a full-width divider followed by a drawer entry labelled with s_devices; tapping the entry
 * reports RootDrawerScreenRequest.DEVICES to the callback given at construction. The entry is
 * always drawn unselected and its icon carries no content description.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

private class RootDrawerDevicesItem(
    private val onScreenRequest: (RootDrawerScreenRequest) -> Unit
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // The divider is emitted in the same call as the entry, so it is shown exactly when the
        // devices entry is; none of the other drawer entries here emits one.
        HorizontalDivider(modifier = Modifier.fillMaxWidth())
        val onClick = remember(onScreenRequest) {
            { onScreenRequest(RootDrawerScreenRequest.DEVICES) }
        }
        NavigationDrawerItem(
            label = {
                Text(
                    modifier = Modifier, text = s_devices,
                    style = MaterialTheme.typographyInpulse.textMediumStyle
                )
            },
            selected = false,
            onClick = onClick,
            icon = { Icon(painterResource(OUVectors.ic_devices), contentDescription = null) }
        )
    }
}

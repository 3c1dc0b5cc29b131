/*
 * Renders the settings entry of the navigation drawer. When tapped, it hands the settings request
 * to the callback passed at construction. Calling an instance runs its composable invoke operator
 * inside a lazy list item.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import vet.inpulse.app.R

internal class RootDrawerSettingsItem(
    private val onScreenRequest: (RootDrawerScreenRequest) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // selected is fixed at false, so the entry never shows as the current one. The settings
        // string labels both the text and the icon's content description for accessibility tools.
        NavigationDrawerItem(
            label = {
                Text(
                    text = stringResource(
                        id = R.string.settings
                    )
                )
            },
            selected = false,
            onClick = {
                onScreenRequest(RootDrawerScreenRequest.SETTINGS)
            },
            icon = {
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = stringResource(
                        id = R.string.settings
                    )
                )
            }
        )
    }
}

/*
 * Renders one navigation drawer entry that, when tapped, passes the about request to the callback
 * given at construction. The class holds only that callback. Its composable invoke operator lets
 * an instance be called like a function inside a lazy list item.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import vet.inpulse.app.R

internal class RootDrawerAboutItem(
    private val onScreenRequest: (RootDrawerScreenRequest) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // selected is fixed at false, so this entry is never shown as highlighted, whatever screen
        // is open. The about string serves as both the label and the icon's content description.
        NavigationDrawerItem(
            label = {
                Text(
                    text = stringResource(
                        id = R.string.about
                    )
                )
            },
            selected = false,
            onClick = {
                onScreenRequest(RootDrawerScreenRequest.ABOUT)
            },
            icon = {
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = stringResource(
                        id = R.string.about
                    )
                )
            }
        )
    }
}

/*
 * Renders the drawer entry for creating an organization. Tapping it sends the create-org request
 * to the callback supplied at construction. The class keeps only that callback, and its composable
 * invoke operator is called like a function from a lazy list item.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import vet.inpulse.app.R

internal class RootDrawerCreateOrgItem(
    private val onScreenRequest: (RootDrawerScreenRequest) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // One string resource gives both the visible label and the icon's content description.
        // selected stays false, so this entry never appears highlighted.
        NavigationDrawerItem(
            label = {
                Text(
                    text = stringResource(
                        id = R.string.create_org
                    )
                )
            },
            selected = false,
            onClick = {
                onScreenRequest(RootDrawerScreenRequest.CREATE_ORG)
            },
            icon = {
                Icon(
                    imageVector = Icons.Default.Apartment,
                    contentDescription = stringResource(
                        id = R.string.create_org
                    )
                )
            }
        )
    }
}

/*
 * Draws the drawer entry for creating an organization, labelled with
 * s_telemed_org_index_create_organization. Tapping it reports RootDrawerScreenRequest.CREATE_ORG
 * to the callback given at construction rather than opening anything itself, and the entry is
 * always drawn unselected.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

private class RootDrawerOrgItem(
    private val onScreenRequest: (RootDrawerScreenRequest) -> Unit
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // Remembered against onScreenRequest, so the lambda handed to NavigationDrawerItem stays
        // the same object across recompositions and is rebuilt only when the callback changes.
        val onClick = remember(onScreenRequest) {
            { onScreenRequest(RootDrawerScreenRequest.CREATE_ORG) }
        }
        NavigationDrawerItem(
            label = {
                Text(
                    modifier = Modifier, text = s_telemed_org_index_create_organization,
                    style = MaterialTheme.typographyInpulse.textMediumStyle
                )
            },
            selected = false,
            onClick = onClick,
            icon = { Icon(painterResource(OUVectors.ic_org), contentDescription = null) }
        )
    }
}

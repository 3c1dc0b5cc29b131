/*
 * Draws a back-arrow icon button that pops the current screen off the given Voyager navigator when
 * tapped, with a localized content description for screen readers.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.navigate_back_content_description
import org.jetbrains.compose.resources.stringResource

@Composable
private fun NavigationIconButton(navigator: cafe.adriel.voyager.navigator.Navigator) {
    // Voyager's pop returns false and leaves the stack unchanged when only the root screen
    // remains, and that result is ignored here.
    IconButton(
        onClick = {
            navigator.pop()
        },
        content = {
            Icon(
                imageVector = Icons.Default.KeyboardArrowLeft,
                contentDescription = stringResource(Res.string.navigate_back_content_description),
            )
        },
    )
}

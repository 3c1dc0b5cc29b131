/*
 * Describes a tappable icon with its click action and a processing flag. Resource takes its title
 * from a string resource and Text from a plain string, and the sealed parent lets callers match on
 * both.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource

sealed class IconAction(
    val icon: ImageVector,
    val action: () -> Unit,
    val processing: Boolean = false
) {

    class Resource(
        val titleResource: StringResource,
        icon: ImageVector,
        action: () -> Unit,
        processing: Boolean = false
    ) : IconAction(icon, action, processing)

    class Text(
        val title: String,
        icon: ImageVector,
        action: () -> Unit,
        processing: Boolean = false
    ) : IconAction(icon, action, processing)
}

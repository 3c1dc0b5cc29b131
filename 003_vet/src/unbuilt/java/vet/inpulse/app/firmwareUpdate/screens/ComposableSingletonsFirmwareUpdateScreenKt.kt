/*
 * Holds one shared composable lambda that draws the back-arrow icon, mirrored for right-to-left
 * layouts, labelled with a localized string resource.
 */
package vet.inpulse.app.firmwareUpdate.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import org.jetbrains.compose.resources.stringResource

internal object `ComposableSingletons$FirmwareUpdateScreenKt` {
    /**
     * The icon has no click handling of its own, so any caller must wrap it in a clickable element
     * such as a navigation button.
     */
    internal val `lambda$1403452812`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(
                Res.string.back_icon_description)
        )
    }
}

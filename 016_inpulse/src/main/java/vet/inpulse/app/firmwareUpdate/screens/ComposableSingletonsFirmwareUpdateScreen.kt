/*
 * Holds one back-arrow icon lambda as a single stored instance, so the firmware update screen
 * reuses it rather than creating it anew.
 */
package vet.inpulse.app.firmwareUpdate.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import org.jetbrains.compose.resources.stringResource

/**
 * Static composable content used by the firmware update screen.
 */
internal object ComposableSingletonsFirmwareUpdateScreen {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the content description is
     * resolved from string resources during composition, so it follows the current locale.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(
                resource = Res.string.back_icon_description
            )
        )
    }
}

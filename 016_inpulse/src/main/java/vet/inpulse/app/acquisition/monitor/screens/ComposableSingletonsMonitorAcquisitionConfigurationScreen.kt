/*
 * Holds one reusable composable lambda that draws the auto-mirrored back arrow, which flips
 * horizontally in right-to-left layouts.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import org.jetbrains.compose.resources.stringResource

/**
 * Composable lambda singletons for [MonitorAcquisitionConfigurationScreen].
 */
internal object ComposableSingletonsMonitorAcquisitionConfigurationScreen {
    /**
     * The description is looked up through stringResource at each composition, so it follows the
     * current locale and, unlike a null description, gives accessibility services a spoken label.
     */
    val `lambda-1`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.back_icon_description)
        )
    }
}

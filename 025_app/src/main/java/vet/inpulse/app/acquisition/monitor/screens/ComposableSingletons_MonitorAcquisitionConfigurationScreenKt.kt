/*
 * Holds one composable lambda that draws the auto-mirrored back arrow, labelled with the localized
 * back-icon description, so a back button can reuse one lambda instance instead of building a new
 * one on each call.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description

import org.jetbrains.compose.resources.stringResource

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletons_MonitorAcquisitionConfigurationScreenKt {
    @JvmField
    // ktlint-disable-next-line backing-property-naming
    val lambda: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(Res.string.back_icon_description),
            )
        }
}

/*
 * Holds two reusable icon lambdas, a close icon and a back arrow, each described by a localized
 * string resource for accessibility.
 */
package vet.inpulse.app.devicePicker.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.cancel_icon_description

import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsLocateDeviceScreenKt {
    /**
     * Close icon whose content description comes from the cancel string, so screen readers
     * announce it as cancelling.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(Res.string.cancel_icon_description),
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and its description comes from the
     * back string resource.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.back_icon_description),
        )
    }
}

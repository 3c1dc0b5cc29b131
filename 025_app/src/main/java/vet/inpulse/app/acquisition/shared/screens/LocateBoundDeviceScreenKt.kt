/*
 * Holds one composable lambda that draws the close icon, with a localized cancel description for
 * accessibility.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel_icon_description
import org.jetbrains.compose.resources.stringResource

internal object LocateBoundDeviceScreenKt {

    /**
     * It reads its text through stringResource, so it must only be invoked inside composition.
     */
    internal val `lambda$_555692400`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(Res.string.cancel_icon_description)
        )
    }

}

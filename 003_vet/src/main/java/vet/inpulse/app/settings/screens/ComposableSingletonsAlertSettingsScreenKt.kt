/*
 * Holds a back-arrow icon composable in an object field, so the lambda is built once and then
 * shared by every caller.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAlertSettingsScreenKt {
    /**
     * A null content description marks the icon as decorative for accessibility services.
     */
    internal val `lambda$1983437715`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null as String?
        )
    }
}

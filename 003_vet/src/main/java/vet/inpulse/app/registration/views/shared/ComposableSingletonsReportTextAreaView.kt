/*
 * Holds one shared composable lambda that draws the auto-mirrored open-in-new Material icon, ready
 * to pass as an icon slot.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.runtime.Composable

object ComposableSingletonsReportTextAreaView {
    /**
     * A null content description marks the icon as decorative for accessibility services.
     */
    internal val `openInNewIcon` : @Composable () -> Unit = {
    androidx.compose.material3.Icon(
    imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Filled.OpenInNew,
    contentDescription = null
)
    }
}

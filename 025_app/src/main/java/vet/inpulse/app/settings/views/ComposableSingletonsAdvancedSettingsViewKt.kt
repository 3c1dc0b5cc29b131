/*
 * Keeps one reusable composable lambda that draws the memory icon inside a box scope.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAdvancedSettingsViewKt {
    /**
     * A null content description makes Material3 treat the icon as decorative for accessibility.
     */
    val `lambda$-1744376403`: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Default.Memory, null)
    }
}

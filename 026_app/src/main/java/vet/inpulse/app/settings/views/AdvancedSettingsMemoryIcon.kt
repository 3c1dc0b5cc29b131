/*
 * Supplies the Material memory icon as a composable lambda that a caller places inside a
 * Box-scoped slot.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A null content description makes accessibility services treat the icon as decorative.
 */
internal val advancedSettingsMemoryIcon: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Default.Memory, null)
}

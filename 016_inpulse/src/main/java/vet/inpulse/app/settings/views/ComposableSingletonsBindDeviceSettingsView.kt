/*
 * Keeps one shared Box-scoped composable lambda that draws the filled Router icon.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Container of Compose lambdas for BindDeviceSettingsView.kt
 */
internal object ComposableSingletonsBindDeviceSettingsView {
    /**
     * Stored once in the object, so every caller reuses the same lambda; the null content
     * description leaves the icon unlabeled.
     */
    internal val routerIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Default.Router, null)
    }
}

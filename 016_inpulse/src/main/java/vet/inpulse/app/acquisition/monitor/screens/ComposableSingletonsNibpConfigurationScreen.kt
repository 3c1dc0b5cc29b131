/*
 * Holds one reusable composable lambda that draws the auto-mirrored back arrow icon. The object is
 * created once, so every caller shares that same lambda instance.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Composable lambda singletons for [NibpConfigurationScreen].
 */
internal object ComposableSingletonsNibpConfigurationScreen {
    /**
     * Passing null marks the icon as decorative, so it has no accessibility label.
     */
    val `lambda-1`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }
}

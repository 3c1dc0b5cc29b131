package vet.inpulse.app.devicePicker.views

import androidx.compose.runtime.Composable

/**
 * Composable singletons for [LocatorStatusCard] preview content.
 */
object `ComposableSingletons$LocatorStatusCardKt` {
    /**
     * Preview content for [LocatorStatusCard].
     */
    internal val `lambda$_2103422387`: @Composable () -> Unit = {
        LocatorStatusCard(true, true, "searching on", true, true, true)
    }
}

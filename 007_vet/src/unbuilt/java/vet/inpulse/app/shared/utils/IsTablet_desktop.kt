package vet.inpulse.app.shared.utils

import androidx.compose.runtime.Composable

/**
 * Desktop layouts use the tablet variant on every window size.
 */
@Composable
actual fun isTablet(): Boolean {
    // on desktop always tablet
    return true
}

/*
 * Supplies a default-styled horizontal divider for the generic horizontal tabs.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

val genericTabsDivider: @Composable () -> Unit = {
    HorizontalDivider()
}

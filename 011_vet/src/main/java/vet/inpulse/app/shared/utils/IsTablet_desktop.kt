/*
 * On desktop, tablet detection is a constant false.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.runtime.Composable

@Composable
fun isTablet(): Boolean {
    return false
}

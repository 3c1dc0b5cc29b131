/*
 * Flips a Compose drawer between open and closed, suspending while it animates.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.material3.DrawerState

internal class DrawerToggle(
    private val drawerState: DrawerState
) {
    suspend operator fun invoke() {
        if (drawerState.isClosed) drawerState.open()
        else drawerState.close()
    }
}

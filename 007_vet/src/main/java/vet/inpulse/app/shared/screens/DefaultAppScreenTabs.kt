/*
 * Implements a tab whose screen stack is held in a state flow that starts as an empty list and is
 * overwritten on each update.
 */
package vet.inpulse.app.shared.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.compose.resources.StringResource

class DefaultAppScreenTabs(
    override val id: Int,
    override val label: StringResource,
    override val icon: @Composable () -> ImageVector
) : AppScreenTabs {
    override val screensStack: MutableStateFlow<List<Screen>> = MutableStateFlow(emptyList())

    override fun updateScreensStack(new: List<Screen>) {
        // The lambda ignores the previous value, so the given list replaces it outright;
        // collectors are not notified if it equals the current list.
        screensStack.update { new }
    }
}

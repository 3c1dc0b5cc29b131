/*
 * Declares a navigation tab with an id, label, composable icon and an observable stack of screens.
 */
package vet.inpulse.app.shared.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.resources.StringResource

interface AppScreenTabs {
    val id: Int
    val label: StringResource
    val icon: @Composable () -> ImageVector
    val screensStack: StateFlow<List<Screen>>

    /**
     * Replaces the whole stack at once; no push or pop is offered.
     */
    fun updateScreensStack(new: List<Screen>)
}

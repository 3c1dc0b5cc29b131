/*
 * Declares a contract for opening, focusing and closing windows by Int id, with open windows
 * observable as a StateFlow and a composition local that hands the implementation to Compose code.
 */
package vet.inpulse.app.shared.window

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.DpSize
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.flow.StateFlow

interface WindowManager {
    var onCloseApplicationRequest: () -> Unit
    val windows: StateFlow<List<WindowRef>>

    /**
     * minimumSize defaults to the passed initialSize; the returned Int is the id later given to
     * bringToFront and closeWindowId.
     */
    fun launchWindow(
        screen: Screen,
        exitApplicationOnClose: Boolean = false,
        initialSize: DpSize = DpSize.Unspecified,
        minimumSize: DpSize = initialSize,
        title: String = "",
        undecorated: Boolean = false,
        alwaysOnTop: Boolean = false,
        pipModeAvailable: Boolean = false,
        keepScreenOn: Boolean = false,
    ): Int

    fun bringToFront(id: Int)

    fun closeWindowId(id: Int)

    companion object {
        const val MAIN_WINDOW_ID = 0
    }
}

/**
 * Reading this without an enclosing provider throws through error.
 */
val LocalWindowManager = staticCompositionLocalOf<WindowManager> {
    error("No WindowManager provided!")
}

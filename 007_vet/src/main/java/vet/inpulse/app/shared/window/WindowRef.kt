package vet.inpulse.app.shared.window

import cafe.adriel.voyager.core.screen.Screen

/**
 * Handle to an open window and the screen shown in it.
 */
data class WindowRef(
    val id: Int,
    val screen: Screen,
    /** Controller for the window's content. */
    val controller: WindowController,
    /** True when closing this window should terminate the whole app. */
    val exitApplicationOnClose: Boolean,
)

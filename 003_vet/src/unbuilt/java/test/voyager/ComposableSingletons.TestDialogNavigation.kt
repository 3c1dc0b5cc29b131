/*
 * Composable lambdas for a desktop window: the window content starts a Navigator on MyScreen(0)
 * and hands rendering to a lambda that picks between dialog and plain display by stack size; two
 * more lambdas draw back and forward arrow icons inside a row.
 */
package test.voyager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.FrameWindowScope

import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.CurrentScreen

import vet.inpulse.app.shared.utils.NavigatedDialog

internal val lambda742661053App: @Composable (Navigator) -> Unit = { navigator ->
    if (navigator.size > 3) {
        println("should open dialog: ${navigator.size}")
        // Top screen is shown as a dialog over the screen beneath it
        NavigatedDialog(navigator.lastItem)
        // With size 4, lastIndex is 3, so index 2 renders beneath the dialog.
        navigator.items[navigator.items.lastIndex - 1].Content()
    } else {
        println("NOT DIALOG: ${navigator.size}")
        CurrentScreen()
    }
}
internal val lambda1288072948App: @Composable FrameWindowScope.() -> Unit = {
    Navigator(
        screen = MyScreen(0),
        content = lambda742661053App,
    )
}
/**
 * Arrow icons carry text descriptions for accessibility services.
 */
internal val lambdaNeg1337087774App: @Composable RowScope.() -> Unit = {
    Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
        )
}
internal val lambdaNeg408277429App: @Composable RowScope.() -> Unit = {
    Icon(
            imageVector = Icons.Default.ArrowForward,
            contentDescription = "Forward",
        )
}

/*
 * Opens a desktop window with a Voyager Navigator rooted at Screen1, rendering its current screen.
 */
package voyager

import androidx.compose.ui.window.singleWindowApplication
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator

fun main() = singleWindowApplication {
    Navigator(Screen1(onBackRequest = {})) { navigator ->
        CurrentScreen()
    }
}

/*
 * Shows a Voyager screen for trying out the desktop window controller taken from a composition
 * local. On first composition it moves the window to the top-end corner. It then shows a column of
 * buttons, including one that brings the window to the front after a one-second wait and one that
 * moves it back to the top-end corner.
 */
package test.ui.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.shared.window.WindowController

internal class TestWindowScreen : Screen {
    @Composable
    override fun Content() {
        // Throws if no WindowController has been provided above this screen in the composition.
        val wController = LocalWindowController.currentOrThrow
        // This scope is tied to the composition, so a pending delayed call is cancelled if the
        // screen leaves.
        val scope = rememberCoroutineScope()
        var isAlwaysOnTop by remember { mutableStateOf(false) }

        // Set window position
        LaunchedEffect(Unit) {
            // Keyed on Unit, so this runs once each time the screen enters composition, not on
            // every recomposition.
            wController.updateWindowPosition(Alignment.TopEnd)
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("This is a test window", color = Color.White)
            TextButton(
                onClick = {
                    scope.launch {
                        // The wait suspends inside the coroutine, so the click handler returns at
                        // once and the UI is not blocked.
                        delay(1.seconds)
                        wController.bringToFront()
                    }
                }
            ) {
                Text("Bring window to front (1s)")
            }

            TextButton(
                onClick = {

                }
            ) {
                Text("Maximize the window")
            }

            TextButton(
                onClick = {
                }
            ) {
                Text("Hide to dock mode")
            }

            // Unlike the launched effect, this runs on every click, so it can restore the corner
            // after the window has been moved.
            TextButton(
                onClick = {
                    wController.updateWindowPosition(Alignment.TopEnd)
                }
            ) {
                Text("Move to TopEnd")
            }
        }
    }
}

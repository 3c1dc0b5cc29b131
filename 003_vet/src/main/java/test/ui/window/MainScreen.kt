/*
 * Builds a test screen with two buttons that drive the window manager taken from
 * LocalWindowManager: one opens a TestWindowScreen in a new 200 by 200 dp window, the other raises
 * an already open one. App roots a Voyager Navigator at MainScreen, which reads the manager while
 * it is being composed.
 */
package test.ui.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator

import vet.inpulse.app.shared.window.LocalWindowManager

/**
 * Content of the window manager test: a navigator rooted at [MainScreen].
 */
@Composable
fun App() {
    Navigator(MainScreen())
}

private class MainScreen : Screen {

    @Composable
    override fun Content() {
        // Read during composition because composition locals cannot be read inside the onClick
        // lambdas, which capture this value instead.
        val wManager = LocalWindowManager.current
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Nothing checks for an open test window, so each click launches another one.
            TextButton(
                onClick = {
                    println("Opening test window")
                    wManager.launchWindow(TestWindowScreen(), initialSize = DpSize(200.dp, 200.dp))
                },
                content = {
                    Text("Open test window!")
                }
            )

            // find takes the first window whose screen is a TestWindowScreen; with none open, the
            // click does nothing.
            TextButton(
                onClick = {
                    val testWindow = wManager.windows.value.find { it.screen is TestWindowScreen }
                    testWindow?.apply {
                        // Inside apply, id is the matched window entry's id.
                        wManager.bringToFront(id)
                    }
                },
                content = {
                    Text("Bring test window to front!")
                }
            )
        }
    }
}

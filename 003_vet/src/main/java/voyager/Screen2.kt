/*
 * Defines a blue demo screen for the Voyager navigator that shows how many screens are on the
 * stack and pops itself when Back is pressed.
 */
package voyager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

/**
 * Second screen of the navigator sample, pushed by [Screen1]; Back pops it.
 */
class Screen2 : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when no navigator is provided, so this screen only works when
        // shown by a Navigator.
        val navigator = LocalNavigator.currentOrThrow

        Column(
            modifier = Modifier.fillMaxSize().background(Color.Blue),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.weight(1f))
            Text("Screen 2")
            // The count includes this screen, since it sits on the stack while it is shown.
            Text("Navigator items: ${navigator.items.size}")

            Spacer(Modifier.weight(1f))

            Button(onClick = { navigator.pop() }) { Text("Back") }

            Spacer(Modifier.weight(1f))
        }
    }
}

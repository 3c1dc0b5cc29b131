/*
 * Renders a full-size red Voyager screen whose buttons either push a Screen2 onto the surrounding
 * navigator or call the onBackRequest callback. Each push logs the navigator's items and flips a
 * remembered flag, which restarts a LaunchedEffect that prints a line. The column also shows the
 * stack size and one entry per screen.
 */
package voyager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

class Screen1(private val onBackRequest: () -> Unit) : Screen {

    @Composable
    override fun Content() {
        // Throws if no Navigator is provided above this screen, so it must be hosted inside one,
        // as main does.
        val navigator = LocalNavigator.currentOrThrow

        // Toggled on every push so the LaunchedEffect below restarts
        var recompose by remember { mutableStateOf(false) }

        Column(
            modifier = Modifier.fillMaxSize().background(Color.Red),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The three equal-weight spacers share the leftover height, spreading the texts and
            // buttons vertically.
            Spacer(Modifier.weight(1f))
            Text("Screen 1")

            // Keyed on navigator, so the same click lambda is reused across recompositions.
            Button(onClick = remember(navigator) {{
                navigator.push(Screen2())
                println("items: ${navigator.items}")
                recompose = !recompose
            }}) { Text("Push next.") }

            Text("Navigator items: ${navigator.items.size}")
            for (item in navigator.items) {
                Text("$item")
            }

            Spacer(Modifier.weight(1f))

            Button(onClick = onBackRequest) { Text("Back") }

            Spacer(Modifier.weight(1f))
        }

        // Runs on the first composition and again whenever recompose flips after a push.
        LaunchedEffect(recompose){
            println("recomposing")
        }
    }
}

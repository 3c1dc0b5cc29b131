/*
 * Renders a Voyager screen whose counter lives in a SecondTabScreenVM injected from Koin with this
 * screen's id as its parameter. The counter flow is collected as Compose state, so each button
 * press changes the flow and recomposes both labels. A DisposableEffect logs when the content
 * enters and leaves composition, so the screen's lifetime can be compared with the model's
 * lifetime.
 */
package test

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.update
import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf

class SecondTabScreen(val id: Uuid) : Screen, KoinComponent {
    @Composable
    override fun Content() {
        // Passes this screen's id as the injection parameter.
        val vm = koinInject<SecondTabScreenVM> { parametersOf(id) }
        val counter by vm.counter.collectAsState()

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Second Tab Screen")
            Text("Counter: $counter")
            // update applies the increment atomically, so a counter at 0 becomes 1 after one
            // press.
            Button({ vm.counter.update { it + 1 } }) {
                Text("Increment Counter: ${vm.counter.value}")
            }
        }

        // Keyed on Unit, so the effect runs once on entry and onDispose runs only when the content
        // leaves composition.
        DisposableEffect(Unit) {
            println("SecondTabScreen: DisposableEffect registered")
            onDispose {
                // Uses the vm captured when the effect first ran.
                println("SecondTabScreen: DisposableEffect disposed; vm id = ${vm.id}")
            }
        }
    }
}

/*
 * Starts Koin with two singletons, then opens a desktop window that takes the persistent-map VM
 * from Koin, shows its map and that map's hash code, and adds an item on each button click.
 */
package test

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import org.koin.compose.koinInject
import org.koin.core.context.startKoin
import org.koin.dsl.module

fun main() {
    startKoin {
        modules(
            module {
                single { TestStateFlowOfPersistentMapVM() }
                single { TestStateFlowOfMapWithMutableMapVM() }
            }
        )
    }
    application {
        Window(onCloseRequest = ::exitApplication) {
            // koinInject resolves the single from the module above, so each recomposition gets the
            // same VM instance.
            val viewModel = koinInject<TestStateFlowOfPersistentMapVM>()
            // collectAsState turns the StateFlow into Compose state, so each new map the VM emits
            // recomposes the texts below.
            val items by viewModel.items.collectAsState()

            Row(modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceEvenly) {
                Text(text = "items: $items")
                Text(text = "items hashcode: ${items.hashCode()}")
                Button(onClick = {viewModel.createNewItem()}) { Text("Create new item") }
            }
        }
    }
}

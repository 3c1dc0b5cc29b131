/*
 * Shows a desktop Compose window that lists the entries of the view model's items flow and lets
 * the user increment an entry or add a new one. The window collects that flow as state and turns
 * each emitted map into a list of key-value pairs, remembered per map instance. The LazyColumn
 * renders one row per pair. A row's button launches incrementById through launchSafely on a scope
 * owned by that row, while New Item calls createNewItem directly in the click handler.
 */
package test

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import kotlinx.coroutines.Dispatchers
import org.koin.compose.koinInject
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * Koin is started when this file's class is loaded, before main composes the window that injects
 * the view model.
 */
private val testKoin = startKoin { modules(module { single { TestStateFlowOfPersistentMapVM() } }) }

fun main() = application {
    Window(
        onCloseRequest = { exitApplication() },
        title = "StateFlow of MutableMap Test"
    ) {
        // The view model comes from the Koin module started above.
        val vm = koinInject<TestStateFlowOfPersistentMapVM>()
        // Because collectAsState is called without an initial value, items must be a StateFlow, so
        // a new emission equal to the current map does not recompose.
        val items by vm.items.collectAsState()

        // Recomputed only when the map instance changes
        val itemsList by remember(items) {
            derivedStateOf {
                // Produces key-value pairs in the map's iteration order, which the rows
                // destructure into key and value.
                items.toList()
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Map Items:")

            // The weight gives the list whatever height is left after the title and the New Item
            // button.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // No key selector is given, so rows are identified by position rather than by map
                // key, and remembered state follows the position.
                items(itemsList) { (key, value) ->
                    val coroutineScope = rememberCoroutineScope { Dispatchers.Main }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Item $key")
                        Button(onClick = {
                            println("View requesting increment Item $key")

                            coroutineScope.launchSafely {
                                vm.incrementById(key)
                            }
                        }) {
                            Text("Increment Value")
                        }

                        Text(value.toString(), modifier = Modifier.widthIn(min = 100.dp))
                    }
                }
            }

            // Unlike increments, this runs synchronously in the click handler, with no coroutine.
            Button(onClick = {
                println("View creating new item")
                vm.createNewItem()
            }) {
                Text("New Item")
            }
        }
    }
}

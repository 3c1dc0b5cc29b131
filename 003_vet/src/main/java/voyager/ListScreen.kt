/*
 * Hosts ListView as a Voyager screen under a top bar; clicking an item opens a DetailScreen for
 * that item's value, so at most one detail screen sits above the list at a time.
 */
package voyager

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

class ListScreen(val modifier: Modifier = Modifier) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The caller's modifier gets the scaffold padding so the list starts below the top bar
        // instead of under it.
        Scaffold(topBar = { TopAppBar(title = { Text("ListView") }) }) { paddingValues ->
            ListView(modifier = modifier.padding(paddingValues), onItemClick = { value ->
                // Replace an open detail screen instead of stacking another one on top
                if (navigator.lastItemOrNull is DetailScreen) {
                    navigator.pop()
                }
                navigator.push(DetailScreen(value))
            })
        }
    }
}

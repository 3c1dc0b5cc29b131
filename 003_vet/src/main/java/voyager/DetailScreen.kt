/*
 * Shows one integer value as a Voyager screen: a scaffold whose top bar has a back button that
 * pops the navigator, and whose body passes the value to DetailView with the scaffold padding
 * added to the caller's modifier.
 */
package voyager

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

class DetailScreen(private val value: Int, private val modifier: Modifier = Modifier) : Screen {
    @Composable
    override fun Content() {
        // Throws if the screen is composed outside a Navigator, since the back button needs one to
        // pop.
        val navigator = LocalNavigator.currentOrThrow
        Scaffold(
            topBar = {
                TopAppBar(title = { Text("Detail") }, navigationIcon = {
                    IconButton(onClick = { navigator.pop() }) {
                        Icon(imageVector = Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
                    }
                })
            }
        ) { paddingValues ->
            DetailView(value, modifier = modifier.padding(paddingValues))
        }
    }
}

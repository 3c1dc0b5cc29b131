/*
 * Shows a screen for one Uuid with two buttons that pick which tab is drawn beneath them. The
 * chosen index lives in a view model's selectedTab flow, which each button sets to 0 or 1, and the
 * collected state drives the when block.
 */
package test

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import kotlinx.coroutines.flow.update
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf

@OptIn(ExperimentalUuidApi::class)
class SecondScreen(
    val id: Uuid
) : Screen, KoinComponent {
    @Composable
    override fun Content() {
        // The id goes in as the Koin definition parameter, so the view model may depend on this
        // screen's Uuid.
        val vm: SecondScreenVM = koinInject { parametersOf(id) }
        val selectedTab by vm.selectedTab.collectAsState()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Button(onClick = { vm.selectedTab.update { 0 } }) {
                    Text("First screen")
                }
                Button(onClick = { vm.selectedTab.update { 1 } }) {
                    Text("Second screen")
                }
            }

            // Only 0 and 1 are handled, and the buttons here only write those, so any other index
            // throws IllegalStateException during composition.
            when (selectedTab) {
                0 -> FirstTabScreen(id).Content()
                1 -> SecondTabScreen(id).Content()
                else -> error("Invalid tab index: $selectedTab")
            }
        }

        // Keyed on Unit, this runs once when Content enters composition rather than on each
        // recomposition, and onDispose does nothing.
        DisposableEffect(Unit) {
            println("SecondScreen: DisposableEffect registered")
            onDispose {}
        }
    }
}

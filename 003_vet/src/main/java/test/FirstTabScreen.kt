/*
 * Shows a centered tab screen whose counter lives in a view model that Koin supplies with this
 * screen's id. The text observes the counter flow and the button writes back to it, so the count
 * is kept outside the composable.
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

import kotlinx.coroutines.flow.update

import kotlin.uuid.Uuid

import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf

class FirstTabScreen(val id: Uuid) : Screen, KoinComponent {
	@Composable
	override fun Content() {
		// The screen's id is passed as the view model's constructor parameter.
		val vm = koinInject<FirstTabScreenVM>(parameters = { parametersOf(id) })
		val counter by vm.counter.collectAsState()
		Column(
			modifier = Modifier.fillMaxSize(),
			verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
			horizontalAlignment = Alignment.CenterHorizontally,
		) {
			Text("First Tab Screen")
			Text("Counter: $counter")
			// update does an atomic read-modify-write, so one tap takes 0 to 1; the collected
			// state above then triggers recomposition.
			Button({ vm.counter.update { it + 1 } }) {
				Text("Increment Counter: ${vm.counter.value}")
			}
		}
		// Keyed on Unit, so the log line runs once on entering composition; disposal does nothing.
		DisposableEffect(Unit) {
			println("FirstTabScreen: DisposableEffect registered")
			onDispose {

			}
		}
	}
}

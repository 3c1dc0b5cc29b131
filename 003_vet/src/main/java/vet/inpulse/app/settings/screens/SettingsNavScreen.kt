/*
 * Hosts settings in its own Voyager navigator stack, which starts at SettingsScreen and draws
 * whichever screen is currently on top.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator

class SettingsNavScreen : Screen {

    @Composable
    override fun Content() {
        Navigator(screen = SettingsScreen()) { navigator ->
            CurrentScreen()
        }
    }
}

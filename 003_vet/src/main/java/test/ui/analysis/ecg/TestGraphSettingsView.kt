/*
 * Runs testApplication with a navigator that starts on the chart settings screen and draws
 * whichever screen is current inside a full-size scaffold.
 */
package test.ui.analysis.ecg

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import test.ui.utils.testApplication
import vet.inpulse.app.settings.screens.ChartSettingsScreen
import vet.inpulse.app.shared.utils.ScreenScaffold

fun main() = testApplication {
    Navigator(ChartSettingsScreen()) {
        ScreenScaffold(Modifier.fillMaxSize()) {
            CurrentScreen()
        }
    }
}

/*
 * Nested composable lambdas for a UI test of the Wi-Fi device config screen. The entry lambda
 * opens a Voyager Navigator on that screen, using the MAC address of a virtual inmonitorV2 device.
 * The navigator's content is a full-size ScreenScaffold, and its content shows the navigator's
 * current screen.
 */
package test.ui.device

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import org.koin.core.Koin
import vet.inpulse.app.deviceConfig.screens.WifiDeviceConfigScreen
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.miroza.core.device.virtual.VirtualDevices
import vet.inpulse.miroza.core.locator.macAndInterface

object ComposableSingletonsWifiDeviceConfigUiTest {
    /**
     * The references to the properties declared below are read only when the lambda runs, after
     * the object is initialized, so the order of declaration does not matter.
     */
    internal val wifiDeviceConfigUiTest: @Composable Koin.() -> Unit = {
        Navigator(
            WifiDeviceConfigScreen(
                VirtualDevices.inmonitorV2().macAndInterface().mac
            ),
            content = ComposableSingletonsWifiDeviceConfigUiTest.navigatorScaffold
        )
    }

    internal val navigatorScaffold: @Composable (Navigator) -> Unit = {
        ScreenScaffold(
            Modifier.fillMaxSize(),
            content = ComposableSingletonsWifiDeviceConfigUiTest.currentScreenContent
        )
    }

    internal val currentScreenContent: @Composable (PaddingValues) -> Unit = {
        CurrentScreen()
    }
}

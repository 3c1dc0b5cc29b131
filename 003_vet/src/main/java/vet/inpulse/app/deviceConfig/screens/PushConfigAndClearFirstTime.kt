/*
 * Pushes a DeviceConfigMainScreen for the screen's deviceMac, then sets the shared firstTime state
 * to false.
 */
package vet.inpulse.app.deviceConfig.screens

import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator

private fun pushConfigAndClearFirstTime(
    navigator: Navigator,
    screen: DeviceConfigHomeScreen,
    firstTime: MutableState<Boolean>,
) {
    navigator.push(DeviceConfigMainScreen(screen.deviceMac) as Screen)
    // Runs only after the push, so observers of firstTime see false once navigation has been
    // requested.
    firstTime.value = false
}

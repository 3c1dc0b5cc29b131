/*
 * Pushes the given screen onto the navigator, and only afterwards sets a Compose state flag to
 * false to mark it done.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator

private suspend fun Navigator.pushFirstNavigatedScreen(
    firstNavigatedScreen: Screen,
    firstTime: MutableState<Boolean>
) {
    push(firstNavigatedScreen)
    firstTime.value = false
}

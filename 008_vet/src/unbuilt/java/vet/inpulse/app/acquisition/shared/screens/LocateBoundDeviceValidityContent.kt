/*
 * Chooses what to show from a validity flag. When the flag is true, a full-size loading view shows
 * the device name and offers a cancel that closes the window. When it is false, a full-size
 * message reports that the device is invalid for this action. The class is a composable extension
 * function object run inside an AnimatedContentScope, so a caller's AnimatedContent can hand it
 * the flag.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.device_is_invalid_for_this_action
import zalnenex.app.generated.resources.locating_configured_device

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.shared.window.WindowController

private class LocateBoundDeviceValidityContent(
    private val deviceName: State<String>,
    private val windowController: WindowController,
) : @Composable AnimatedContentScope.(isValid: Boolean) -> Unit {
    @Composable
    override fun AnimatedContentScope.invoke(isValid: Boolean) {
        if (isValid) {
            // Reading deviceName through its State means a name change recomposes and animates
            // between the old and new loading text.
            AnimatedContent(deviceName.value) { name ->
                val cancel = remember(windowController) {
                    // This close reference is remembered per windowController, so the cancel
                    // callback stays the same object while names animate.
                    windowController::close
                }
                SimpleLoadingView(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    text = stringResource(Res.string.locating_configured_device, name),
                    cancel = cancel,
                )
            }
        } else {
            SimpleMessageView(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                text = stringResource(Res.string.device_is_invalid_for_this_action),
            )
        }
    }
}

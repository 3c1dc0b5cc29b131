/*
 * Renders a close icon button whose click calls close on the held window controller; because the
 * class itself implements a composable no-argument lambda, an instance can be passed wherever such
 * content is expected.
 */
package vet.inpulse.app.root.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import vet.inpulse.app.shared.window.WindowController

/**
 * Icon button that closes the window through [WindowController.close].
 */
internal class DeviceSerialNumberCloseButton(
    private val windowController: WindowController,
) : @Composable () -> Unit {

    /**
     * Keying remember on windowController keeps the same onClick reference across recompositions
     * and rebuilds it only when a different controller is supplied.
     */
    @Composable
    override fun invoke() = IconButton(
        onClick = remember(windowController) { windowController::close },
        content = { Icon(Icons.Default.Close, contentDescription = null) },
    )
}

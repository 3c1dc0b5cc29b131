/*
 * Shows Compose dialogs whose visibility is decided by a DialogController, which is also provided
 * to the content through localWindowController. DialogWithController draws a Dialog wrapped in a
 * Surface only while the controller reports it is open, and a dismiss request goes to the
 * controller's close. ScreenDialogWithController builds on it to host a Voyager Navigator that
 * starts at the given Screen inside ScreenScaffold.
 */
package vet.inpulse.app.util

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import vet.inpulse.app.localWindowController
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.window.DialogController

@Composable
fun DialogWithController(
    controller: DialogController,
    dialogProperties: DialogProperties = DialogProperties(),
    dialogShape: Shape = MaterialTheme.shapes.medium,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(
        localWindowController provides controller,
    ) {
        // The Dialog is composed only while isOpen() is true and leaves composition when it turns
        // false.
        if (controller.isOpen().value) {
            Dialog(
                onDismissRequest = remember(controller) { controller::close },
                properties = dialogProperties,
                content = { Surface(shape = dialogShape, content = content) }
            )
        }
    }
}

/**
 * dialogShape is used twice: for the Surface and for the ScreenScaffold.
 */
@Composable
fun ScreenDialogWithController(
    controller: DialogController,
    screen: Screen,
    modifier: Modifier = Modifier,
    dialogShape: Shape = MaterialTheme.shapes.medium,
    dialogProperties: DialogProperties = DialogProperties(),
) = DialogWithController(controller, dialogProperties, dialogShape, content = {
    ScreenScaffold(modifier, dialogShape) { Navigator(screen) }
})

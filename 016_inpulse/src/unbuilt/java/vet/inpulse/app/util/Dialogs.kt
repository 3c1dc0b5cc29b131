/*
 * Shows dialogs whose visibility and dismissal come from a DialogController, and exposes that
 * controller to the dialog's content through localWindowController. DialogWithController is the
 * base: it renders nothing unless the controller reports open, and sends dismiss requests to
 * close. The two screen variants wrap a Voyager Screen in a ScreenScaffold whose corners match the
 * dialog shape. They differ only in whether the screen gets its own Navigator.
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
import cafe.adriel.voyager.navigator.CurrentScreen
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
    // The provider wraps the open check, so content inside the dialog reads this controller rather
    // than an outer one.
    CompositionLocalProvider(localWindowController provides controller) {
        if (controller.isOpen.value) {
            Dialog(
                onDismissRequest = remember(controller) { controller::close },
                properties = dialogProperties
            ) {
                Surface(shape = dialogShape, content = content)
            }
        }
    }
}

@Composable
fun ScreenDialogWithController(
    controller: DialogController,
    screen: Screen,
    modifier: Modifier = Modifier,
    dialogShape: Shape = MaterialTheme.shapes.medium,
    dialogProperties: DialogProperties = DialogProperties(),
) {
    DialogWithController(
        controller = controller,
        dialogProperties = dialogProperties,
        dialogShape = dialogShape
    ) {
        ScreenScaffold(
            modifier = modifier,
            corners = dialogShape
        ) {
            // A new Navigator rooted at screen gives the dialog its own stack to push and pop
            // screens, separate from the host's.
            Navigator(screen = screen) { CurrentScreen() }
        }
    }
}

@Composable
fun ScreenDialogWithControllerWithoutNavigator(
    controller: DialogController,
    screen: Screen,
    modifier: Modifier = Modifier,
    dialogShape: Shape = MaterialTheme.shapes.medium,
    dialogProperties: DialogProperties = DialogProperties(),
) {
    DialogWithController(
        controller = controller,
        dialogProperties = dialogProperties,
        dialogShape = dialogShape
    ) {
        ScreenScaffold(
            modifier = modifier,
            corners = dialogShape
        ) {
            // Content is called directly, so no Navigator is created for this screen.
            screen.Content()
        }
    }
}

/*
 * Shows Compose dialogs whose visibility follows a DialogController. The base function provides
 * the controller through LocalWindowController and shows a Dialog with a shaped Surface only while
 * controller.isOpen is true. By default, dismissing calls controller.close. The two screen
 * variants build on it by placing a Voyager Screen in a ScreenScaffold with the dialog's shape,
 * one with its own Navigator and one without.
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

import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.window.DialogController

/**
 * The default dismiss handler is remembered per controller, so the same close reference is reused
 * until a different controller is passed.
 */
@Composable
fun DialogWithController(
    controller: DialogController,
    dialogProperties: DialogProperties = DialogProperties(),
    dialogShape: Shape = MaterialTheme.shapes.medium,
    onDismissRequest: () -> Unit = remember(controller) { controller::close },
    content: @Composable () -> Unit
) = CompositionLocalProvider(LocalWindowController provides controller) {
    if (controller.isOpen.value) {
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = dialogProperties,
        ) {
            Surface(
                shape = dialogShape,
                content = content,
            )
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
    onDismissRequest: () -> Unit = remember(controller) { controller::close },
) = DialogWithController(controller, dialogProperties, dialogShape, onDismissRequest) {
    ScreenScaffold(
        modifier = modifier,
        shape = dialogShape,
    ) {
        // A new Navigator rooted at screen lets the dialog move between its own screens apart from
        // the caller's navigation stack.
        Navigator(screen = screen) {
            CurrentScreen()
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
    onDismissRequest: () -> Unit = remember(controller) { controller::close },
) = DialogWithController(controller, dialogProperties, dialogShape, onDismissRequest) {
    ScreenScaffold(
        modifier = modifier,
        shape = dialogShape,
    ) {
        // Without a Navigator, the screen gets whatever navigator the surrounding composition
        // provides.
        screen.Content()
    }
}

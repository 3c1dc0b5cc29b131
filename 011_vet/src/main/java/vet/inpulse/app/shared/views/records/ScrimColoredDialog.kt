/*
 * Shows content in a focusable popup over a full-screen tinted scrim, with a fixed-width surface
 * centred on it. A press on the scrim outside the surface, or the Escape key, calls
 * onDismissRequest. The surface consumes every pointer change it sees, so presses inside it never
 * count as dismissal presses on the scrim. The dialog width follows the window width class read
 * from a composition local.
 */
package vet.inpulse.app.shared.views.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import cafe.adriel.voyager.navigator.currentOrThrow
import vet.inpulse.app.LocalWindowSizeClass

@Composable
fun ScrimColoredDialog(
    onDismissRequest: () -> Unit,
    scrimColor: Color = MaterialTheme.colorScheme.scrim,
    colorAlpha: Float = 0.6f,
    content: @Composable () -> Unit
) {
    // currentOrThrow throws if no LocalWindowSizeClass is provided above this composable.
    val windowSizeClass = LocalWindowSizeClass.currentOrThrow

    // Any width class other than Medium or Expanded falls into the narrower branch.
    val dialogModifier =
        if (windowSizeClass.widthSizeClass != WindowWidthSizeClass.Medium &&
            windowSizeClass.widthSizeClass != WindowWidthSizeClass.Expanded
        ) {
            // Use 440.dp for compact window sizes
            Modifier.width(440.dp)
        } else {
            // Use 580.dp for medium & large window sizes
            Modifier.width(580.dp)
        }

    // focusable = true lets the popup receive key events, which the Escape handler below depends
    // on.
    Popup(
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(
            focusable = true
        )
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(scrimColor.copy(alpha = colorAlpha))
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            // Observe events in the Final pass, after children had a chance to consume
                            // them; only an unconsumed press dismisses, not a hover or move
                            val event = awaitPointerEvent(PointerEventPass.Final).changes.any { it.changedToDown() }
                            if (event) {
                                onDismissRequest()
                            }
                        }
                    }
                }
                .onKeyEvent {
                    // Returning true marks Escape as handled; every other key returns false and is
                    // passed on.
                    if (it.key == Key.Escape) {
                        onDismissRequest()
                        true
                    } else {
                        false
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // pointerInput(Unit) installs this handler once; it runs for the surface's whole
            // lifetime.
            Surface(
                modifier = dialogModifier.pointerInput(Unit) {
                    // Consume child events
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Consuming each change in the default Main pass happens before the
                            // scrim's Final-pass check, which keeps presses on the dialog from
                            // dismissing it.
                            event.changes.forEach { it.consume() }
                        }
                    }
                },
                shape = MaterialTheme.shapes.medium
            ) {
                content()
            }
        }
    }
}

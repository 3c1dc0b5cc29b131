/*
 * Compose pointer-input helpers that turn raw pointer events into touch or mouse-button callbacks
 * carrying a position, print an event as text, wait for an event where every pointer has just gone
 * down, and add tap detection to a modifier. The two gesture loops run inside awaitEachGesture, so
 * their body restarts for each new gesture, and both skip changes already consumed by other
 * handlers.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

suspend fun PointerInputScope.onTouchScreen(
    onTouch: (Offset) -> Unit
){
    awaitEachGesture {

        val event = awaitPointerEvent()

        // Only touch pointers are handled here
        if(event.changes.any{it.type == PointerType.Touch}){
            // Only the single event right after the first one is checked. The callback fires only
            // if that event is a release and every change in the first event was pressed; any
            // other sequence ends this gesture without a callback.
            val release = awaitPointerEvent()
            if (release.type == PointerEventType.Release && event.changes.all{it.pressed}){
                // Only the first change of the release is reported, at the position where the
                // pointer lifted.
                release.changes.firstOrNull()?.let{
                    if(!it.isConsumed){
                        onTouch(it.position)
                    }
                }
            }
        }
    }
}

// Readable description of a PointerEvent
fun printPointerEvent(pointerEvent: PointerEvent): String {
    return "PointerEvent(changes=${pointerEvent.changes}, buttons=${pointerEvent.buttons}, keyboardModifiers=${pointerEvent.keyboardModifiers}, type=${pointerEvent.type})"
}

suspend fun PointerInputScope.onMouseInput(
    onPrimaryPressed: (Offset) -> Unit,
    onSecondaryPressed: (Offset) -> Unit,
){
    awaitEachGesture {

        // Only this first event of each gesture is read, so a held button reports once per gesture
        // rather than on every move.
        val event = awaitPointerEvent()

        if(event.buttons.isPrimaryPressed){
            event.changes.forEach {
                if(!it.isConsumed){
                    onPrimaryPressed(it.position)
                }
            }
        }

        // Not an else branch: an event with both buttons pressed fires both callbacks, once for
        // each unconsumed change.
        if(event.buttons.isSecondaryPressed){
            event.changes.forEach {
                if(!it.isConsumed){
                    onSecondaryPressed(it.position)
                }
            }
        }
    }
}

fun PointerEvent.isChangedToDown(requireUnconsumed: Boolean): Boolean {
    // Every change must have just gone down, so one pointer already held makes this false. An
    // empty change list returns true.
    return changes.all {if (requireUnconsumed) it.changedToDown() else it.changedToDownIgnoreConsumed()}
}

suspend fun AwaitPointerEventScope.awaitFirstDownEvent(
    requireUnconsumed: Boolean = true, pass: PointerEventPass = PointerEventPass.Main
): PointerEvent {
    var event: PointerEvent
    do {
        // Events that fail the check are dropped. The pass chooses at which dispatch stage each
        // event is seen.
        event = awaitPointerEvent(pass)
    } while (!event.isChangedToDown(requireUnconsumed))
    return event
}

// When using Modifier.ClickableWithSecondary, the following inputs must be ignored:
// onSecondaryTap, onSecondaryDoubleTap, onSecondaryLongPress
// Other inputs won't handle secondary buttons correctly
fun Modifier.clickableWithSecondary(
    key: Any? = null,
    onDoubleTap: ((Offset) -> Unit)? = null,
    onLongPress: ((Offset) -> Unit)? = null,
    onSecondaryTap: ((Offset) -> Unit)? = null,
    onTap: ((Offset) -> Unit)? = null
): Modifier {

    return this
        .pointerInput(key) {
            coroutineScope {
                launch {
                    detectTapGestures(onDoubleTap = onDoubleTap, onLongPress = onLongPress, onTap = onTap)
                }
            }
        }
}

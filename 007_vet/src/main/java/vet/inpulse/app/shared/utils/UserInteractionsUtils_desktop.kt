/*
 * Wraps the desktop drag detector so that drags fire for only one mouse button. Primary and
 * secondary variants differ only in their PointerMatcher. Each must run inside a pointerInput
 * block and suspends while it keeps detecting drags.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Only mouse drags with the primary button reach these callbacks.
 */
suspend fun PointerInputScope.onDragPrimary(
    onDragStart: (Offset) -> Unit = { },
    onDragEnd: () -> Unit = { },
    onDragCancel: () -> Unit = { },
    onDrag: (Offset) -> Unit,
) {
    detectDragGestures(
        PointerMatcher.mouse(PointerButton.Primary),
        onDragStart,
        onDragCancel,
        onDragEnd,
        onDrag,
    )
}

/**
 * Same as onDragPrimary but matches only the secondary mouse button.
 */
suspend fun PointerInputScope.onDragSecondary(
    onDragStart: (Offset) -> Unit = { },
    onDragEnd: () -> Unit = { },
    onDragCancel: () -> Unit = { },
    onDrag: (Offset) -> Unit,
) {
    detectDragGestures(
        PointerMatcher.mouse(PointerButton.Secondary),
        onDragStart,
        onDragCancel,
        onDragEnd,
        onDrag,
    )
}

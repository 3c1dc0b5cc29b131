/*
 * Reports analytics from Compose UI: a screen event when a screen's name or properties change, and
 * a click event for taps on a modified element. Both read the Analytics instance from a
 * composition local, and do nothing when it is null. Taps are detected on the Initial pointer
 * pass, which reaches this handler before descendants handle the event in the Main pass, so a
 * child that consumes the tap does not stop the event.
 */
package vet.inpulse.app.analytics

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.isOutOfBounds
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.analytics.Analytics

/**
 * Defaults to null, so composables outside a provider report nothing.
 */
val LocalAnalytics = staticCompositionLocalOf<Analytics?> { null }

@Composable
fun LaunchScreenViewEvent(screenName: String, properties: Map<String, String>? = emptyMap()) {
    val analytics = LocalAnalytics.current
    // The effect restarts, and the screen event is sent again, whenever screenName or properties
    // change by equality; null properties are sent as an empty map.
    LaunchedEffect(key1 = screenName, key2 = properties) {
        analytics?.screen(screenName, properties.orEmpty())
    }
}

@Composable
fun Modifier.onClickAnalyticsEvent(
    event: String,
    properties: Map<String, String>? = emptyMap(),
): Modifier {
    val analytics = LocalAnalytics.current
    // With no Analytics, the receiver is returned unchanged and no pointer handling is added.
    val modifier = if (analytics != null) {
        then(
            Modifier.pointerInput(Unit) {
                detectAlreadyConsumedTapGestures(
                    onTap = { analytics.event(event, properties.orEmpty()) },
                )
            },
        )
    } else {
        this
    }
    return modifier
}

suspend fun PointerInputScope.detectAlreadyConsumedTapGestures(
    onTap: ((Offset) -> Unit)? = null,
) {
    coroutineScope {
        awaitEachGesture {
            awaitFirstDown(pass = PointerEventPass.Initial)

            // A null result means the gesture was cancelled, so no tap is reported.
            val up = waitForUpOrCancellationInitial()
            if (up != null) {
                onTap?.invoke(up.position)
            }
        }
    }
}

suspend fun AwaitPointerEventScope.waitForUpOrCancellationInitial(): PointerInputChange? {
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        // With several pointers, the first change's position is reported.
        if (event.changes.all { it.changedToUp() }) {
            // All pointers are up
            return event.changes[0]
        }

        // Cancels if any change is already consumed or has left the size plus
        // extendedTouchPadding.
        if (event.changes.any { it.isConsumed || it.isOutOfBounds(size, extendedTouchPadding) }) {
            return null // Canceled
        }

        // Check for cancel by position consumption. We can look on the Final pass
        // because we are not
        // requesting ownership, and the ConsumeChecker is always last. If we were
        // requesting ownership,
        // we would have to look on the Main pass because requestOwnership is
        // disabled in the Final pass.
        val consumeCheck = awaitPointerEvent(pass = PointerEventPass.Final)
        if (consumeCheck.changes.any { it.isConsumed }) {
            return null
        }
    }
}

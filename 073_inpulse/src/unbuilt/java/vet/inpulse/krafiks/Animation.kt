package vet.inpulse.krafiks

import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.isActive

/**
 * Animates over multiple frames from the initial value of 0 to the final value of 1.
 * The "block" will be called every frame with the "current" value between 0 and 1 representing the percent completion of the animation.
 *  An optional parameter "repeat" can be used to control the repeat behavior of the animation.
 *  An optional parameter "tween" can be used to smooth the animation.
 */
suspend fun animateUnit(duration: Duration, repeat: RepeatMode = RepeatMode.NONE, tween: Tween = SmoothStep, block: (Float) -> Unit) {
    // Cleared when a NONE animation passes its duration; cancelling the coroutine also ends the
    // loop.
    var animating = true
    var reverse = false
    // Start time comes from the same frame clock whose timestamps are compared below, so elapsed
    // time is in that clock's milliseconds.
    var firstTime = getFrameClock(coroutineContext).now

    // The 0 value is emitted before the first frame so the caller sees the start state at once.
    block(0f)

    while (animating && coroutineContext.isActive) {
        getFrameClock(coroutineContext).withFrameMillis { now ->
            var frac = ((now - firstTime).toFloat() / (duration.inWholeMilliseconds)).coerceIn(0f, 1f)
            if (reverse) frac = 1f - frac
            val current = tween.tween(frac)
            block(current)
            // Strictly after the end, so the frame at exactly the duration has already been drawn
            // at 1.
            if (now > firstTime + duration.inWholeMilliseconds) {
                when (repeat) {
                    RepeatMode.RESTART -> {
                        // Advancing by one duration, not to now, keeps the period steady when a
                        // frame lands late.
                        firstTime += duration.inWholeMilliseconds
                    }
                    RepeatMode.REVERSE -> {
                        firstTime += duration.inWholeMilliseconds
                        reverse = !reverse
                    }
                    RepeatMode.NONE -> animating = false
                }
            }
        }
    }
}

/**
 * Animates over multiple frames from 'initialValue' to 'finalValue'.
 * The 'block' will be called every frame with the 'current' value between initialValue and finalValue.
 * An optional parameter 'repeat' can be used to control the repeat behavior of the animation.
 * An optional parameter 'tween' can be used to smooth the animation.
 */
suspend fun animate(initialValue: Float, finalValue: Float, duration: Duration, repeat: RepeatMode = RepeatMode.NONE, tween: Tween = SmoothStep, block: (Float) -> Unit) {
    // Can be negative, so the animation can run from a larger value down to a smaller one.
    val diff = finalValue - initialValue
    animateUnit(duration, repeat, tween) {
        block(initialValue + (diff * it))
    }
}

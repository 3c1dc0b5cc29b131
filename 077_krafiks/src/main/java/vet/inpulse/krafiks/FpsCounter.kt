/*
 * Measures frame rate from Compose frame timestamps in a coroutine, averaging the frame intervals
 * over a ring buffer and publishing the rate as State.
 */
package vet.inpulse.krafiks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.isActive

@Composable
public fun fpsCounter(windowSize: Int = 9): State<Float> {
    val fps = remember { mutableStateOf(0.0f) }

    LaunchedEffect(fps) {
        var t0 = 0L
        var t1 = 0L
        var i = 0
        // windowSize must be at least 1, because a zero-size buffer fails on the first write.
        val dtWindow = LongArray(windowSize)
        while (isActive) {
            withFrameNanos {
                // The first frame only records a timestamp, since no interval exists yet.
                if (t0 <= 0L) {
                    t0 = it
                } else {
                    t1 = it
                    val dt = t1 - t0
                    t0 = t1
                    dtWindow[i] = dt
                    i = (i + 1) % dtWindow.size
                    val averageDt = dtWindow.sum() / dtWindow.size
                    // The rate is published once per full pass over the buffer, so no unfilled
                    // zero slot enters the average. For example, nine intervals of 16_666_666 ns
                    // give 1 / 0.016666666 ≈ 60 fps.
                    if (i == 0) {
                        // Report time in secs, NOT millis.
                        fps.value = 1.0f / (averageDt / 1_000_000_000.0f)
                    }
                }
            }
        }
    }

    return fps
}

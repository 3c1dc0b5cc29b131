/*
 * Measures frame rate in a composition. A coroutine records the gap between frame timestamps in a
 * ring of windowSize slots and publishes the mean as frames per second.
 */
package vet.inpuslse.krafiks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.isActive

@Composable
fun fpsCounter(windowSize: Int = 9): State<Float> = remember { mutableStateOf(0f) }.also { fps ->
    LaunchedEffect(fps) {
        var t0 = 0L; var t1: Long
        val window = LongArray(windowSize); var index = 0
        while(isActive) {
            withFrameNanos {
                // The first tick only seeds t0. A zero timestamp leaves it unseeded.
                if (t0 <= 0) t0 = it else {
                    t1 = it; val dt = t1 - t0; t0 = t1
                    window[index] = dt
                    index = (index + 1) % window.size
                    // The mean is in whole nanoseconds. It is published only when index wraps, so
                    // every slot is filled. A 16_666_666 ns mean gives about 60.
                    val mean = window.sum() / window.size
                    // publish only once per full window of frame durations
                    if (index == 0) { fps.value = 1f / (mean / 1e9f) }
                }
            }
        }
    }
}

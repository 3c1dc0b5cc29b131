/*
 * Waits for one finished frame, then increments the frame version state.
 */
package vet.inpulse.krafiks

import androidx.compose.runtime.MutableLongState

internal suspend fun awaitFrameDone(renderThread: WgpuRenderThread<*>, frameVersion: MutableLongState) {
    renderThread.frameDone.receive()
    frameVersion.longValue++
}

package vet.inpulse.krafiks

import androidx.compose.runtime.MutableLongState

/**
 * Waits for the render thread to signal a finished frame, then bumps the frame version.
 */
internal suspend fun awaitRenderFrame(
    renderThread: AngleRenderThread<*>,
    frameVersion: MutableLongState,
) {
    // Suspends until a frame arrives; the version only grows, one step per received frame.
    renderThread.frameDone.receive()
    frameVersion.longValue += 1L
}

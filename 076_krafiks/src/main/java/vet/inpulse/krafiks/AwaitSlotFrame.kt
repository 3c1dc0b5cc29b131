/*
 * Suspends until the slot signals a finished frame, then increments frameVersion once.
 */
package vet.inpulse.krafiks

import androidx.compose.runtime.MutableLongState

import vet.inpulse.krafiks.angle.RenderingSlot

internal suspend fun awaitSlotFrame(slot: RenderingSlot<*>, frameVersion: MutableLongState) {
    slot.frameDone.receive()
    frameVersion.longValue += 1L
}

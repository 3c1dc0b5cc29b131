/*
 * When the effect is disposed, marks the slot currently held in slotDelegate for removal; a null
 * slot is skipped.
 */
package vet.inpulse.krafiks

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import vet.inpulse.krafiks.angle.RenderingSlot

private class RenderingSlotDisposer(
    private val slotDelegate: State<RenderingSlot<*>?>,
) : DisposableEffectResult {
    override fun dispose() {
        slotDelegate.value?.markForRemoval()
    }
}

/*
 * Removes the oldest skip entries from the shared buffer after each emission.
 */
package vet.inpulse.core.acquisition.modules.implementations

import vet.inpulse.miroza.core.device.data.EcgLeadOff

internal class BufferSkipAction(private val skip: Int, private val buffer: ArrayDeque<EcgLeadOff>) : () -> Unit {
    override fun invoke() {
        repeat(skip) {
            // Returns null instead of throwing when fewer than skip entries remain.
            buffer.removeFirstOrNull()
        }
    }
}

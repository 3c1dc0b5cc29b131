/*
 * Empties the shared batch buffer completely, so consecutive batches never share values.
 */
package vet.inpulse.core.acquisition.modules.implementations

import vet.inpulse.miroza.core.device.data.EcgLeadOff

internal class BufferClearAction(private val buffer: ArrayDeque<EcgLeadOff>) : () -> Unit {
    override fun invoke() {
        buffer.clear()
    }
}

/*
 * One blend equation, src*sourceFactor op dst*destinationFactor; the defaults Add, One, Zero make
 * the source replace the destination.
 */
package vet.inpulse.krafiks.wgpu

data class BlendComponent(
    val operation: BlendOperation = BlendOperation.Add,
    val sourceFactor: BlendFactor = BlendFactor.One,
    val destinationFactor: BlendFactor = BlendFactor.Zero
) {
    companion object {
        /**
         * Adds the source to the destination scaled by one minus source alpha.
         */
        val Over: BlendComponent =
            BlendComponent(BlendOperation.Add, BlendFactor.One, BlendFactor.OneMinusSrcAlpha)
    }
}

/*
 * Pairs one blend rule for color channels with one for alpha.
 */
package vet.inpulse.krafiks.wgpu

data class BlendState(
    val color: BlendComponent = BlendComponent(),
    val alpha: BlendComponent = BlendComponent(),
) {
    companion object {
        /**
         * Color result is the source times its alpha plus the destination times one minus that
         * alpha.
         */
        val AlphaBlending = BlendState(
            color = BlendComponent(
                operation = BlendOperation.Add,
                sourceFactor = BlendFactor.SrcAlpha,
                destinationFactor = BlendFactor.OneMinusSrcAlpha
            ),
            alpha = BlendComponent.Over,
        )
    }

}

/*
 * Colour channels, with a helper that builds sets and an all-channel set.
 */
package vet.inpulse.krafiks.wgpu

enum class ColorChannel {
    Red, Green, Blue, Alpha;

    companion object {
        fun channels(vararg channels: ColorChannel) = channels.toSet()
        val All = channels(Red, Green, Blue, Alpha)
    }
}

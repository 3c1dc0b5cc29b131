/*
 * Names adapter kinds. fromUInt maps codes 0 to 3 onto the first four entries and any other value
 * to Unknown.
 */
package vet.inpulse.krafiks.wgpu

enum class WgpuAdapterType {
    Undefined,
    DiscreteGPU,
    IntegratedGPU,
    CPU,
    Unknown;

    companion object {
        fun fromUInt(value: UInt) = when (value) {
            0u -> Undefined
            1u -> DiscreteGPU
            2u -> IntegratedGPU
            3u -> CPU
            else -> Unknown
        }
    }
}

/*
 * Names the ways a blend combines the weighted source and destination values.
 */
package vet.inpulse.krafiks.wgpu

enum class BlendOperation {
    Add,
    Subtract,
    ReverseSubtract,
    Min,
    Max,
}

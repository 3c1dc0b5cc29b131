/*
 * Names the two index widths: 16-bit and 32-bit unsigned integers.
 */
package vet.inpulse.krafiks.wgpu

enum class IndexFormat {
    UInt16,
    UInt32,
}

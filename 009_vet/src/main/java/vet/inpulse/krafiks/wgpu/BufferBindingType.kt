/*
 * Kinds of buffer binding, mapped to native numbers in BufferBindingLayout.
 */
package vet.inpulse.krafiks.wgpu

enum class BufferBindingType {
    Uniform,
    Storage,
    ReadonlyStorage,
}

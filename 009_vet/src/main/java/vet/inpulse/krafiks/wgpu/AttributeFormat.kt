/*
 * Float vector formats sized at four bytes per component, so Float3 is 12 bytes.
 */
package vet.inpulse.krafiks.wgpu

enum class AttributeFormat(val sizeBytes: Int) {
    Float1(4),
    Float2(8),
    Float3(12),
    Float4(16)
}

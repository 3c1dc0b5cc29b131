/*
 * Which triangle faces the rasterizer discards, if any.
 */
package vet.inpulse.krafiks.wgpu

enum class CullMode {
    None, Front, Back
}

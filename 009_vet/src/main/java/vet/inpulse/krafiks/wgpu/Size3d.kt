/*
 * Immutable width, height and depth triple; as a data class it compares by value.
 */
package vet.inpulse.krafiks.wgpu

data class Size3d(val width: Int, val height: Int, val depth: Int)

/*
 * One vertex attribute: its data format, byte offset within the vertex, and shader location.
 */
package vet.inpulse.krafiks.wgpu

data class Attribute(val format: AttributeFormat, val offset: Int, val shaderLocation: Int)

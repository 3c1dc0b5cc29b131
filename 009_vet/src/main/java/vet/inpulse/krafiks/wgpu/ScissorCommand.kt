/*
 * Render command holding an isSet flag and a scissor rectangle whose position and size default to
 * zero.
 */
package vet.inpulse.krafiks.wgpu

data class ScissorCommand(val isSet: Boolean, val x: Int = 0, val y: Int = 0, val width: Int = 0, val height: Int = 0) : RenderCommand

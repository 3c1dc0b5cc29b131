package vet.inpulse.krafiks.glutils

/** Scissor on (with its rectangle, top-left origin) or off; when off the rectangle is unused. */
internal data class ScissorCommand(
    val isSet: Boolean,
    val x: Int = 0,
    val y: Int = 0,
    val width: Int = 0,
    val height: Int = 0
) : RenderCommand

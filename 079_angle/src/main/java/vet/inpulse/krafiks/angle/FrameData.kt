/*
 * Carries a frame's width, height and bytes per pixel together with a native memory segment.
 */
package vet.inpulse.krafiks.angle

import java.lang.foreign.MemorySegment

data class FrameData(
    val width: Int,
    val height: Int,
    val bytesPerPixel: Int,
    val data: MemorySegment,
)

/*
 * Wraps a native EGL context pointer in an inline value class, which usually compiles down to the
 * bare segment.
 */
package vet.inpulse.krafiks.angle

import java.lang.foreign.MemorySegment

@JvmInline
value class EGLContext(
    val pointer: MemorySegment
)

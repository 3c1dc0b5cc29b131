/*
 * Typed wrapper for a native EGL surface pointer, so surfaces and contexts cannot be swapped by
 * mistake.
 */
package vet.inpulse.krafiks.angle

import java.lang.foreign.MemorySegment

@JvmInline
value class EGLSurface(
    val pointer: MemorySegment
)

/*
 * Typed wrapper for a native EGL display pointer, so it cannot be confused with other EGL handles.
 */
package vet.inpulse.krafiks.angle

import java.lang.foreign.MemorySegment

@JvmInline
value class EGLDisplay(
    val pointer: MemorySegment
)

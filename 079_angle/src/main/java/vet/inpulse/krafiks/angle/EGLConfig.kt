/*
 * Wraps a native EGL config handle; unlike the other EGL wrappers, its pointer can be reassigned.
 */
package vet.inpulse.krafiks.angle

import java.lang.foreign.MemorySegment

data class EGLConfig(
    var pointer: MemorySegment
)

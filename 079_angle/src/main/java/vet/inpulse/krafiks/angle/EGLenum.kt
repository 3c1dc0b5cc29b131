/*
 * Typed wrapper for an unsigned 32-bit EGL enumeration value.
 */
package vet.inpulse.krafiks.angle

@JvmInline
value class EGLenum(
    val value: UInt
)

/*
 * Pairs caller state with a requested size; because T is covariant (out), a FrameRequest<Sub> can
 * be passed as a FrameRequest<Super>.
 */
package vet.inpulse.krafiks.angle

data class FrameRequest<out T>(
    val state: T,
    val width: Int,
    val height: Int,
)

/*
 * Identity easing: tween returns progress unchanged, giving constant-rate motion.
 */
package vet.inpulse.krafiks

object Linear : Tween {
    override fun tween(progress: Float): Float {
        return progress
    }
}

package vet.inpulse.krafiks

/**
 * The default tween function which simply returns the progress without modification
 */
object Linear : Tween {
    /**
     * Progress is returned unchanged, so a value of 0.25 stays 0.25.
     */
    override fun tween(progress: Float): Float = progress
}

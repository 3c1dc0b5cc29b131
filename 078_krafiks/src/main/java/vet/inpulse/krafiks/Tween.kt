package vet.inpulse.krafiks

/**
 * Holds a type of curve for tween function
 */
interface Tween {

    /**
     * @param progress A value between 0 and 1. Usually, but not necessarily, given by a frame counter or time
     * @return Usually, but not necessarily, a value between 0 and 1
     */
    fun tween(progress: Float): Float
}

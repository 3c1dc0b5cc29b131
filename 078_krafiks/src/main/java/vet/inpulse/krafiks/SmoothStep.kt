package vet.inpulse.krafiks

/**
 * Steps that start and end smoothly (the 3rd order curve 3p² - 2p³,
 * with zero slope at 0 and 1)
 */
object SmoothStep : Tween {
    /**
     * Inputs of 0 and 1 map exactly to 0 and 1; 0.5 gives 0.75 - 0.25 = 0.5.
     */
    override fun tween(progress: Float): Float {
        // The square is reused to form the cube, saving one multiplication.
        val progressSquared = progress * progress
        return 3 * progressSquared - 2 * progressSquared * progress
    }
}

package vet.inpulse.krafiks

/**
 * Sets what a tween does once its progress reaches completion.
 */
enum class RepeatMode {
    /**
     * Tween to completion then immediately tween to start again
     */
    RESTART,

    /**
     * Tween to completion then immediately tween back to start
     */
    REVERSE,

    /**
     * Only tween once then stay at end value
     */
    NONE
}

package vet.inpulse.app.deviceConfig.views

/**
 * NIBP leak test state
 */
enum class NibpLeakTestState {
    /**
     * Declared order follows the test sequence: idle, pressurize, stabilize, then measure.
     */
    IDLE,
    PRESSURIZING,
    STABILIZING,
    MEASURING
}

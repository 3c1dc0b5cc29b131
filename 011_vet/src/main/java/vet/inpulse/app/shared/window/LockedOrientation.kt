package vet.inpulse.app.shared.window

/**
 * Screen orientation a window may be locked to; UNLOCKED lets it follow the device again.
 */
enum class LockedOrientation {
    UNLOCKED,
    /**
     * This is landscape either way up, following the device sensor.
     */
    SENSOR_LANDSCAPE,
}

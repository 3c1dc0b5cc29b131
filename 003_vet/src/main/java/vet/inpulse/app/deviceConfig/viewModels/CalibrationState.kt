/*
 * Lists four calibration phases, from idle through to stopping.
 */
package vet.inpulse.app.deviceConfig.viewModels

enum class CalibrationState {
    IDLE, STARTING, CALIBRATING, STOPPING
}

/*
 * Runs NIBP calibration as a state machine in calibrationState: startCalibration moves IDLE
 * through STARTING to CALIBRATING, and stopCalibration moves CALIBRATING through STOPPING back to
 * IDLE. Pressure and gain inputs stay as raw strings until startCalibration parses them and passes
 * them to the base class's setPressure and setGain. Each command does nothing unless the state it
 * checks matches.
 */
package vet.inpulse.app.deviceConfig.viewModels

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.toFloatFromInputOrNull

class NibpCalibrationConfigViewModel(
    deviceMac: String,
    notificationProducer: NotificationProducer<NibpConfigNotification> = DefaultNotificationProducer(),
) : BaseNibpConfigViewModel(deviceMac, notificationProducer) {

    private val _calibrationState = MutableStateFlow(CalibrationState.IDLE)
    val calibrationState: StateFlow<CalibrationState> = _calibrationState.asStateFlow()

    /**
     * The string holds the pressure as the user typed it and is parsed only when calibration
     * starts.
     */
    private val _newPressure = MutableStateFlow<String?>("250")
    val newPressure: StateFlow<String?> = _newPressure.asStateFlow()

    private val _newGain = MutableStateFlow<String?>("1.0")
    val newGain: StateFlow<String?> = _newGain.asStateFlow()

    fun startCalibration() {
        // Should not be able to start calibration when we're already performing an action
        if (_calibrationState.value != CalibrationState.IDLE) return

        screenModelScope.launch {
            _calibrationState.value = CalibrationState.STARTING
            // If the input parses to 250.7f, toInt truncates it to 250 before it is narrowed to
            // Short; a null or unparseable pressure skips setPressure.
            try {
                // Set the pressure only if the entered value can be parsed
                _newPressure.value?.let { pressureStr ->
                    pressureStr.toFloatFromInputOrNull()?.let { pressureFloat ->
                        setPressure(pressureFloat.toInt().toShort())
                    }
                }
                // Unparseable gain input falls back to 1.0
                _newGain.value?.let { gainStr ->
                    val gain = gainStr.toFloatFromInputOrNull() ?: 1f
                    setGain(gain)
                }

                _calibrationState.value = CalibrationState.CALIBRATING
            } catch (ex: Exception) {
                // A failure in setGain can still leave the new pressure applied; the state goes
                // back to IDLE so a retry is possible.
                logger.e(ex) { "Failed to start calibration" }
                _calibrationState.value = CalibrationState.IDLE
            }
        }
    }

    fun stopCalibration() {
        // Should only be allowed to stop if actually calibrating
        if (_calibrationState.value != CalibrationState.CALIBRATING) return

        screenModelScope.launch {
            _calibrationState.value = CalibrationState.STOPPING

            module?.let {
                try {
                    // A failed stop is only logged, and the reset and restart below still run.
                    it.stopNibpCalibration().onFailure { e ->
                        logger.e(e) { "Failed to stop NIBP calibration: ${e.message}" }
                    }
                    setPressure(0)
                    // Wait a bit before we attempt to restart calibration
                    delay(1_000)
                    it.startNibpCalibration()
                } finally {
                    // IDLE is restored even if setPressure, the delay or the restart throws, or
                    // the coroutine is cancelled.
                    _calibrationState.value = CalibrationState.IDLE
                }
            } ?: run {
                _calibrationState.value = CalibrationState.IDLE
            }
        }
    }

    /**
     * There is no validation here; a null value makes startCalibration skip setPressure.
     */
    fun updateNewPressure(pressure: String?) {
        _newPressure.update {
            pressure
        }
    }

    fun updateNewGain(gain: String?) {
        _newGain.update {
            gain
        }
    }
}

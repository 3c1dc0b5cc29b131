package vet.inpulse.app.deviceConfig.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.deviceConfig.deviceConfigLogModule
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.miroza.core.device.module.NibpModule
import vet.inpulse.shared.log.LoggerInterface

/**
 * Common part of the NIBP calibration and leak test view models. It binds to the NIBP module of
 * the device with [deviceMac], puts the module in calibration mode while the screen is open, and
 * shows the cuff pressure and calibration gain the device reports.
 */
abstract class BaseNibpConfigViewModel(
    deviceMac: String,
    protected val notificationProducer: NotificationProducer<NibpConfigNotification>,
) : ScreenModel, KoinComponent, NotificationProducer<NibpConfigNotification> by notificationProducer {

    private val devicesHolder: DevicesHolder by inject()

    protected val logger: LoggerInterface = deviceConfigLogModule.getLogger(this::class)

    /**
     * Null when the device is not held or has no NIBP module; every command is then skipped.
     */
    protected val module: NibpModule? = devicesHolder.getDeviceOrNull(deviceMac) as? NibpModule

    private val _readPressure = MutableStateFlow(0f)
    val readPressure: StateFlow<Float> = _readPressure.asStateFlow()

    private val _readGain = MutableStateFlow(0f)
    val readGain: StateFlow<Float> = _readGain.asStateFlow()

    init {
        val module = module
        if (module == null) {
            notificationProducer.emitNotification(NibpConfigNotification.NibpModuleNotFound)
        } else {
            screenModelScope.launch {
                module.startNibpCalibration().onFailure { e ->
                    logger.e(e) { "Failed to start NIBP calibration: ${e.message}" }
                    notificationProducer.emitNotification(NibpConfigNotification.FailedToSetNibpCalibration)
                }
                module.getNibpCalibrationGain()
                    .onSuccess { gain -> _readGain.value = gain }
                    .onFailure { e -> logger.w(e) { "Failed to read NIBP calibration gain: ${e.message}" } }
                // Runs for as long as the screen model lives.
                module.nibpStream().collect { data ->
                    _readPressure.value = data.bloodPressure
                }
            }
        }
    }

    /**
     * Commands the cuff to the given pressure in mmHg; 0 deflates it.
     */
    protected suspend fun setPressure(pressure: Short) {
        val module = module ?: return
        module.setNibpCalibrationPressure(pressure).onFailure { e ->
            logger.e(e) { "Failed to set NIBP pressure $pressure: ${e.message}" }
            notificationProducer.emitNotification(NibpConfigNotification.FailedToSetNibpPressure)
        }
    }

    protected suspend fun setGain(gain: Float) {
        val module = module ?: return
        module.setNibpCalibrationGain(gain)
            .onSuccess { _readGain.value = gain }
            .onFailure { e ->
                logger.e(e) { "Failed to set NIBP gain $gain: ${e.message}" }
                notificationProducer.emitNotification(NibpConfigNotification.FailedToSetNibpGain)
            }
    }

    /**
     * Leaves calibration mode with the cuff deflated when the screen closes.
     */
    override fun onDispose() {
        val module = module ?: return
        // The screen model scope is going away, so the cleanup runs on its own scope.
        CoroutineScope(Dispatchers.IO).launch {
            module.setNibpCalibrationPressure(0)
            module.stopNibpCalibration().onFailure { e ->
                logger.e(e) { "Failed to stop NIBP calibration: ${e.message}" }
            }
        }
    }
}

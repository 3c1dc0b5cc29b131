/*
 * Backs the device configuration home screen by tracking the connection of one held device.
 * bindToDevice finds the device by MAC address, mirrors its connectionStatus into connectionState,
 * and starts a connection if the device is not already connected. connectToDevice and
 * disconnectDevice do nothing until a bind succeeds. Devices on the virtual interface get a
 * two-second fake connecting phase and are disconnected eight seconds after connecting. onDispose
 * frees the device in the holder and then cancels the model's own scope.
 */
package vet.inpulse.app.deviceConfig.viewModels

import cafe.adriel.voyager.core.model.ScreenModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import vet.inpulse.app.acquisition.getAppAcquisitionLogModule
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.io.engine.ChannelStatus
import vet.inpulse.shared.log.LoggerInterface

import kotlin.time.Duration.Companion.seconds

class DeviceConfigHomeViewModel : ScreenModel, KoinComponent {

    /**
     * This is the model's own scope rather than the screen scope, so onDispose must cancel it. The
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob())
    private val logger: LoggerInterface = getAppAcquisitionLogModule().getLogger(this::class)

    private var device: Device? = null
    private val devicesHolder: DevicesHolder by inject()

    private val _connectionState: MutableStateFlow<ChannelStatus> = MutableStateFlow(ChannelStatus.Disconnected)
    val connectionState: StateFlow<ChannelStatus> = _connectionState.asStateFlow()

    /**
     * Returns false and changes nothing when the holder has no device for this MAC.
     */
    fun bindToDevice(deviceMac: String): Boolean {
        val deviceHolder = devicesHolder.getDeviceOrNull(deviceMac)

        return if (deviceHolder != null) {
            device = deviceHolder

            scope.launch {
                deviceHolder.connectionStatus.collect { status ->
                    _connectionState.update { status }
                }
            }

            // Checks the current status only once. For example, if it is Disconnected, a
            // connection attempt starts right away.
            if (deviceHolder.connectionStatus.value !is ChannelStatus.Connected) {
                scope.launch {
                    connectToDevice()
                }
            }

            true
        } else {
            false
        }
    }

    fun connectToDevice() {
        device?.also { device ->
            scope.launch {
                // for virtual devices, we need to simulate a connection
                if (device.`interface` == IOOperator.Interface.VIRTUAL) {
                    // This is set locally, and the status collector started in bindToDevice may
                    // overwrite it with the device's own status.
                    _connectionState.update { ChannelStatus.Connecting }
                    delay(2.seconds)  // simulate a connection taking 2 seconds
                }

                device.connect()

                // simulate a disconnection after 8 seconds
                if (device.`interface` == IOOperator.Interface.VIRTUAL) {
                    // The eight seconds count from when connect() returns.
                    delay(8.seconds)
                    device.disconnect()
                }
            }
        }
    }

    override fun onDispose() {
        disconnectDevice()
        // disconnectDevice runs first, so the device is freed before the scope and its collectors
        // are cancelled.
        scope.cancel()
    }

    fun disconnectDevice() {
        logger.d { "called disconnectDevice()" }
        device?.also {
            // Frees the device by the MAC address in its own deviceInfo, not by the string passed
            // to bindToDevice.
            devicesHolder.free(it.deviceInfo.macAddress)
        }
    }

}

/*
 * Binds this screen model to one device from the shared holder and copies that device's connection
 * status into a state flow the screen observes. If the device is not already connected, binding
 * also starts a connection. Disposing the model returns the device to the holder. bindToDevice
 * must succeed before connectToDevice or disconnectDevice can act on a device.
 */
package vet.inpulse.app.deviceConfig.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.engine.ChannelStatus
import vet.inpulse.shared.log.LoggerInterface

class DeviceConfigHomeViewModel : ScreenModel, KoinComponent {

  private var device: Device? = null

  private val devicesHolder: DevicesHolder by inject()

  fun bindToDevice(deviceMac: String): Boolean {
   // An unknown MAC returns false and leaves any earlier device and state untouched.
   val deviceOrNull = devicesHolder.getDeviceOrNull(deviceMac) ?: return false
    device = deviceOrNull
    // Mirror the device's connection status into this model's state
    screenModelScope.launch {
      // This collector keeps running until screenModelScope is cancelled, so the exposed state
      // follows every status change.
      deviceOrNull.connectionStatus.collect { _connectionState.value = it }
    }
    // This reads the current status once, so a device that is already connected is not asked to
    // connect again.
    if (deviceOrNull.connectionStatus.value !is ChannelStatus.Connected) {
      connectToDevice()
    }
    return true
  }

  fun connectToDevice() {
    // Does nothing until bindToDevice has succeeded.
    val device = device ?: return
    screenModelScope.launch {
      device.connect()
    }
  }

  override fun onDispose()
  {
    disconnectDevice()
    super.onDispose()
  }

  fun disconnectDevice() {
    logger.d { "called disconnectDevice()" }
    device?.let {
      // The device is released by its MAC address, but the field still references it afterwards.
      devicesHolder.free(it.deviceInfo.macAddress)
    }
  }

  private val logger: LoggerInterface = appAcquisitionLogModule.getLogger(this::class)

  /**
   * The state reads Disconnected until the collector delivers the device's first status.
   */
  private val _connectionState = MutableStateFlow<ChannelStatus>(ChannelStatus.Disconnected)
  val connectionState: StateFlow<ChannelStatus> = _connectionState.asStateFlow()
}

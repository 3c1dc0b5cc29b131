/*
 * Screen model that exposes the stored bound device and, while its scope lives, listens on the
 * device-locating event bus to save a picked device as bound and free it from the devices holder.
 */
package vet.inpulse.app.settings.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import vet.inpulse.app.devicePicker.LocateDeviceAppEvent
import vet.inpulse.app.devicePicker.LocateDeviceEventBus
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.miroza.core.locator.DeviceInfo

class BindDeviceViewModel : ScreenModel, KoinComponent {
    private val preferences: AppPreferences by inject()
    private val locateDeviceEventBus: LocateDeviceEventBus by inject()

    /**
     * Fresh random value per instance, so a new screen model never reacts to events addressed to
     * an earlier one.
     */
    val id = Uuid.random()

    val boundDevice: StateFlow<DeviceInfo?> = preferences.boundDevice

    init {
        // Collection runs in screenModelScope, so it stops when the screen model is disposed.
        screenModelScope.launch {
            locateDeviceEventBus.events
                .collect {
                    // Only events addressed to this view model are handled
                    if (it.receiverId != id) return@collect
                    when (it) {
                        is LocateDeviceAppEvent.DevicePicked -> {
                            preferences.bindDevice(it.device.deviceInfo)
                            get<DevicesHolder>().free(it.device.deviceInfo.macAddress)
                        }
                    }
                }
        }
    }

    fun unbindDevice() {
        // Passing null clears the binding through the same call used to bind.
        preferences.bindDevice(null)
    }
}

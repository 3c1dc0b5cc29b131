package vet.inpulse.app.deviceConfig.screens

import cafe.adriel.voyager.navigator.Navigator
import vet.inpulse.app.deviceConfig.viewModels.DeviceConfigHomeViewModel

/**
 * Bind to the device, or pop the root navigator if the bind failed.
 */
private fun bindToDeviceOrPop(
    viewModel: DeviceConfigHomeViewModel,
    screen: DeviceConfigHomeScreen,
    rootNav: Navigator?
) {
    // With a null navigator, a failed bind leaves the navigation stack unchanged and nothing else
    // signals the failure.
    if (!viewModel.bindToDevice(screen.deviceMac)) rootNav?.pop()
}

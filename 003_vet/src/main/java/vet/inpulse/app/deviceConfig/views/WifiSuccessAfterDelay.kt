/*
 * After a one-second pause, switches the Wi-Fi popup to a Success state that names the network and
 * whose action closes the connect popup.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.app.deviceConfig.data.WifiNetworkItemModel
import vet.inpulse.app.deviceConfig.data.WifiPopupState

suspend fun showWifiSuccessAfterDelay(
    wifiState: MutableStateFlow<WifiPopupState>,
    item: WifiNetworkItemModel,
    connectPopupIsOpen: MutableState<Boolean>
) {
    delay(1_000)
    wifiState.update {
        WifiPopupState.Success(item.name) { connectPopupIsOpen.value = false }
    }
}

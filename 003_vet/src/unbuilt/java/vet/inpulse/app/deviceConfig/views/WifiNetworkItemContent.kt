/*
 * Renders the Wi-Fi network at a given list index as a full-width row that passes the clicked item
 * back to the caller.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import vet.inpulse.app.deviceConfig.data.WifiNetworkItemModel

class WifiNetworkItemContent(
    private val items: List<WifiNetworkItemModel>,
    private val onItemClicked: (WifiNetworkItemModel) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Inside apply, this is the model, so the click hands over the whole item.
        items[index].apply {
            WifiNetworkItem(
                name = name,
                wifiBars = wifiBars,
                locked = locked,
                connected = connected,
                modifier = Modifier.fillMaxWidth(),
                onClick = { onItemClicked(this) }
            )
        }
    }
}

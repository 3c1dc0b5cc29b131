/*
 * Draws one row of a lazy Wi-Fi network list, showing the item at the given index as a full-width
 * WifiNetworkItem.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import vet.inpulse.app.deviceConfig.data.WifiNetworkItemModel

private class WifiNetworkItemContent(
    private val items: List<WifiNetworkItemModel>,
    private val onItemClicked: (WifiNetworkItemModel) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items; the list lookup throws otherwise.
        with(items[index]) {
            WifiNetworkItem(
                name = name,
                wifiBars = wifiBars,
                locked = locked,
                connected = connected,
                modifier = Modifier.Companion.fillMaxWidth(),
                onClick = remember(onItemClicked, this) {
                    // Keyed on the callback and the item, so the click action is rebuilt only when
                    // either changes.
                    WifiNetworkItemClickAction(
                        onItemClicked,
                        this
                    )
                }
            )
        }
    }
}

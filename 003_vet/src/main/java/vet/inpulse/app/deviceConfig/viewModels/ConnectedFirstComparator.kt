/*
 * The arguments are swapped, so items whose connected is true sort before those where it is false.
 */
package vet.inpulse.app.deviceConfig.viewModels

import vet.inpulse.app.deviceConfig.data.WifiNetworkItemModel

// Sort comparator: put connected network first
class ConnectedFirstComparator<T> : Comparator<WifiNetworkItemModel> {
    override fun compare(a: WifiNetworkItemModel, b: WifiNetworkItemModel): Int = compareValues(b.connected, a.connected)
}

/*
 * Orders access points by RSSI in ascending order, so the weakest signal sorts first; reverse it
 * to get strongest-first.
 */
package vet.inpulse.core.acquisition.device

import vet.inpulse.miroza.core.device.data.AccessPoint

class AccessPointRssiComparator: Comparator<AccessPoint> {
    override fun compare(a: AccessPoint, b: AccessPoint): Int {
        return compareValues(a.rssi, b.rssi)
    }
}

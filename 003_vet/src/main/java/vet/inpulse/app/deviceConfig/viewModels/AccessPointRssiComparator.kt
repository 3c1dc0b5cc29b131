/*
 * Sorts access points by signal strength, strongest first, because b's rssi is compared against
 * a's.
 */
package vet.inpulse.app.deviceConfig.viewModels

import vet.inpulse.miroza.core.device.data.AccessPoint

class AccessPointRssiComparator<T> : Comparator<AccessPoint> {
    override fun compare(a: AccessPoint, b: AccessPoint): Int = compareValues(b.rssi, a.rssi)
}

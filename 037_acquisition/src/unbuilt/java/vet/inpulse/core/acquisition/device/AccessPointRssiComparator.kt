/*
 * Orders access points by ascending rssi through compareValues, so sorting with it lists the
 * weakest signal first.
 */
package vet.inpulse.core.acquisition.device

import java.util.Comparator

import kotlin.comparisons.compareValues

import vet.inpulse.miroza.core.device.data.AccessPoint

class AccessPointRssiComparator : Comparator<AccessPoint> {
    override fun compare(a: AccessPoint, b: AccessPoint): Int = compareValues(a.rssi, b.rssi)
}

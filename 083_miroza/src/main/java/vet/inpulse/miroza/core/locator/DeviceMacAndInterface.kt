/*
 * Pairs a device MAC string with the interface it was found on.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.io.IOOperator

data class DeviceMacAndInterface(val mac: String, val iface: IOOperator.Interface)

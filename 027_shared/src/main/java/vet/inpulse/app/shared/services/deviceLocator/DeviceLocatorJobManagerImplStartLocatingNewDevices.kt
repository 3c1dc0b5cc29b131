/*
 * Passes an interface and its newly located devices straight to the supplied callback, adding no
 * other logic.
 */
package vet.inpulse.app.shared.services.deviceLocator

import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceAndTime

private fun notifyNewDevices(
    onNewDevices: (IOOperator.Interface, List<DeviceAndTime>) -> Unit,
    iface: IOOperator.Interface,
    newDevices: List<DeviceAndTime>,
) = onNewDevices(iface, newDevices)

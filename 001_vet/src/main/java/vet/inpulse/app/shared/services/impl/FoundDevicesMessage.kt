/*
 * Builds a log message on demand: when invoked, it maps the stored list to its devices and prints
 * them in list form.
 */
package vet.inpulse.app.shared.services.impl

import vet.inpulse.miroza.core.locator.DeviceAndTime

internal class FoundDevicesMessage(private val fullList: List<DeviceAndTime>) : Function0<String> {
    override fun invoke(): String {
        return "Found devices: ${fullList.map { it.device }}"
    }
}

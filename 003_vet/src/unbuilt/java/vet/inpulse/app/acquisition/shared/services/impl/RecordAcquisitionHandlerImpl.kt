/*
 * Exposes a device type's family as a property, null where none applies, plus a private helper
 * finding a list's first module of type T.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import vet.inpulse.core.acquisition.modules.AcquisitionControllerModule
import vet.inpulse.miroza.core.device.DeviceType

private inline fun <reified T: AcquisitionControllerModule> List<AcquisitionControllerModule>.firstOfType(): T? {
    return this.filterIsInstance<T>().firstOrNull()
}

val DeviceType.deviceFamily: DeviceFamily?
    get() = DeviceFamily.fromDeviceTypeOrNull(this)

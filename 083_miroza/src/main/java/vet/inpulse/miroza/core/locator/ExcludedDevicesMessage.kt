/*
 * Builds log text listing the devices a sweep is about to drop, each rendered through
 * ListAsStringTransform and joined with commas.
 */
package vet.inpulse.miroza.core.locator

import kotlin.time.Instant
import vet.inpulse.miroza.core.device.types.Device

internal class ExcludedDevicesMessage(
    private val toRemove: Map<Device, Instant>
) : () -> String {
    override fun invoke(): String {
        val listAsString = toRemove.keys.joinToString(transform = ListAsStringTransform)
        return "there is devices to be excluded: $listAsString"
    }
}

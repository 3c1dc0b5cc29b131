/*
 * Builds the trace text for a found access point; callers must pass an AccessPointFound event, or
 * the cast throws.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.device.data.WifiEvent

internal class AccessPointFoundLog(private val event: WifiEvent): Function0<String> {
    override fun invoke() = "Scanning networks --> AccessPoint found: ${(event as WifiEvent.AccessPointFound).ap}"
}

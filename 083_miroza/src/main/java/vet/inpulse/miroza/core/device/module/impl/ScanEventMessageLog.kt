/*
 * Builds the trace text for any scan event message by printing its event.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

internal class ScanEventMessageLog(private val message: WifiEventMessage): Function0<String> {
    override fun invoke() = "Scanning networks --> event: ${message.event}"
}

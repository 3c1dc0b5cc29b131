/*
 * Checks whether a message is capnography data that holds at least one CO2Waveform entry.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.capno.CO2Waveform
import vet.inpulse.miroza.core.protocol.message.CapnoData
import vet.inpulse.miroza.core.protocol.message.Message

internal fun isCO2WaveformMessage(
    message: Message,
): Boolean {
    // Scanning stops at the first match, and other message types or null or empty data give false.
    return (message as? CapnoData)?.data?.any { it is CO2Waveform } ?: false
}

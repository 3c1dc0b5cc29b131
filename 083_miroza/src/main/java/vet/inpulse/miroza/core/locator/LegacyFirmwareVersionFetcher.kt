/*
 * Sends GetFirmwareVersion through the interactor, waiting one second per attempt with two
 * retries, and returns the reply as FirmwareVersion or null on failure.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.FirmwareVersion
import vet.inpulse.miroza.core.protocol.message.GetFirmwareVersion

internal class LegacyFirmwareVersionFetcher(private val interactor: Interactor) {
  suspend fun fetch(): FirmwareVersion? =
    interactor
        .sendAndWaitForResponse(
            GetFirmwareVersion,
            FirmwareVersionPredicate(),
            retries = 2L,
            timeoutMillis = 1000L)
        .map { it.message as FirmwareVersion }
        .getOrNull()
}

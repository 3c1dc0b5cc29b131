/*
 * Writes a debug line naming the interfaces and the received devices, leaving out their times.
 */
package vet.inpulse.app.shared.services.impl

import vet.inpulse.miroza.core.locator.DeviceAndTime

/**
 * Simple log helper.
 */
internal suspend fun DeviceLocatorServiceImpl.logReceivedList(
    list: List<DeviceAndTime>,
    interfaces: String,
) {
    logger.d { "Received new list from $interfaces: ${list.map { it.device }}" }
}

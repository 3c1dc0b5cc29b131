/*
 * Predicate that holds for every Wi-Fi event message except one carrying ScanFinished.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.device.data.WifiEvent
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

internal fun isNotScanFinished(message: WifiEventMessage) = message.event !is WifiEvent.ScanFinished

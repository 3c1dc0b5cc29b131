/*
 * Feeds each connection statistics value the device emits into this handler until the flow
 * completes.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import vet.inpulse.miroza.core.device.types.Device

internal suspend fun RecordAcquisitionHandlerImpl.collectConnectionStatistics(device: Device) {
    device.connectionStatistics().collect(ConnectionStatisticsCollector(this))
}

package vet.inpulse.app.firmwareUpdate.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.shared.cloud.CloudFirmwareInfo

/**
 * A delegating collector that maps T (CloudFirmwareInfo?) to Int?
 */
class VersionMapCollector<T>(
    private val downstream: FlowCollector<Int?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast: a non-null value that is not CloudFirmwareInfo throws
        // ClassCastException; null passes through as a null version.
        val info = value as CloudFirmwareInfo?
        downstream.emit(info?.version)
    }
}

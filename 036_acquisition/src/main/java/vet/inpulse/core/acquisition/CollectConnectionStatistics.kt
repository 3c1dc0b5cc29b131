/*
 * Mirrors a device's connection and latency statistics into a shared state flow until the caller
 * is cancelled, resetting it to a default DeviceConnectionStatistics on start and exit.
 */
package vet.inpulse.core.acquisition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import vet.inpulse.miroza.core.device.types.Device

internal suspend fun CoroutineScope.collectConnectionStatistics(
    device: Device,
    connectionStatistics: MutableStateFlow<DeviceConnectionStatistics>,
) {
    // Eagerly starts sharing in this scope at once; null stands until the device's first emission.
    val connectionStats = device.connectionStatistics().stateIn(
        this,
        SharingStarted.Eagerly,
        null
    )
    val latencyStats = device.latencyStatistics().stateIn(
        this,
        SharingStarted.Eagerly,
        null
    )
    try {
        connectionStatistics.value = DeviceConnectionStatistics()
        // Including the target flow makes each update a copy of its latest value.
        combine(
            connectionStatistics,
            connectionStats,
            latencyStats
        ) { value, conn, latency -> value.copy(conn, latency) }
            .collect { value ->
                connectionStatistics.value = value
            }
    } finally {
        connectionStatistics.value = DeviceConnectionStatistics()
    }
}

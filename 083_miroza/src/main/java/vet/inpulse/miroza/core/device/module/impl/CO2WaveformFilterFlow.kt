/*
 * Wraps an untyped flow so that each collection sees only its CO2Waveform values, filtered by
 * CO2WaveformFilterCollector.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that passes on only CO2Waveform results.
 */
internal class CO2WaveformFilterFlow(
    private val upstream: Flow<Any?>,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // The flow is cold, so every collect call starts a new upstream collection with a fresh
        // filtering wrapper.
        upstream.collect(
            CO2WaveformFilterCollector(
                downstream = collector,
            ),
        )
    }
}

/*
 * Builds a cold typed flow: each collect runs the upstream collection anew, wrapped in the
 * filtering collector.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.locator.ScanResult

// Upstream values filtered down to ScanResult.Partial.
internal class DongleLocatorPartialFlow(
    private val upstream: Flow<Any?>,
) : Flow<ScanResult.Partial> {
    override suspend fun collect(collector: FlowCollector<ScanResult.Partial>) {
        // Suspends until the upstream completes, and upstream exceptions reach the caller.
        upstream.collect(DongleLocatorPartialCollector(collector))
    }
}

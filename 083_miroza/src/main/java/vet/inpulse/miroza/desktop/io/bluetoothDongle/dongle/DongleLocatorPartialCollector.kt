/*
 * Type-filters values pushed from an untyped upstream flow and hands the matches to a typed
 * downstream collector.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.locator.ScanResult

// Forwards only ScanResult.Partial values to the downstream collector.
internal class DongleLocatorPartialCollector(
    private val downstream: FlowCollector<ScanResult.Partial>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A null value fails the is-check, so it is dropped as well.
        if (value is ScanResult.Partial) {
            downstream.emit(value)
        }
    }
}

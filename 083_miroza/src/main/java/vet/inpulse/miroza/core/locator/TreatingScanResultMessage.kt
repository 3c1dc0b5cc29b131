/*
 * Builds the log text for a scan result only when invoked.
 */
package vet.inpulse.miroza.core.locator

internal class TreatingScanResultMessage(val scanResult: ScanResult) : () -> String {
    override fun invoke(): String = "treating scanResult: $scanResult"
}

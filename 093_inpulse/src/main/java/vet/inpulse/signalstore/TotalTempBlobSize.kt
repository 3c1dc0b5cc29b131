/*
 * Holds one nullable Long, but under the name expr rather than sum like the other totals.
 */
package vet.inpulse.signalstore

data class TotalTempBlobSize(val expr: Long?)

/*
 * Holds one nullable Long total, named sum, which may be null when no total exists.
 */
package vet.inpulse.signalstore

data class TotalPpgBlobSize(val sum: Long?)

/*
 * Raw NIBP samples for one record, with the sample index where deflation begins.
 */
package vet.inpulse.signalstore.data

data class NibpData(
    val id: String,
    val recordId: String,
    val timestamp: Long,
    val startDeflationIndex: Int,
    val rawData: FloatArray,
    val meta: NibpMetadata?
)

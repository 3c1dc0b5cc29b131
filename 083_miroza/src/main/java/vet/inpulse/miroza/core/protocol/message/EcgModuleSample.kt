/*
 * Holds one ECG module reading, an optional lead-off byte array and the channel values, and
 * compares, hashes and prints the arrays by their contents.
 */
package vet.inpulse.miroza.core.protocol.message

data class EcgModuleSample(
    val leadOff: ByteArray?,
    val channels: IntArray
) {
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (this === other) return true
        if (other !is EcgModuleSample) return false
        if (!(leadOff contentEquals other.leadOff)) return false
        return channels contentEquals other.channels
    }

    override fun hashCode(): Int {
        // contentHashCode of a null leadOff is 0, so two samples whose leadOff is null hash alike.
        var result = leadOff.contentHashCode()
        result = 31 * result + channels.contentHashCode()
        return result
    }

    override fun toString(): String =
        "EcgModuleSample(leadOff=${leadOff.contentToString()}, channels=${channels.contentToString()})"
}

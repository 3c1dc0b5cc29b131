/*
 * Serializable base for timestamped record data entries, each of which reports its RecordDataType.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
sealed class RecordDataElement {
    abstract val timestamp: Long

    abstract fun type(): RecordDataType
}

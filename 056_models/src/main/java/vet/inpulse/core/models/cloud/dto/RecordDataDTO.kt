/*
 * Declares a synchronizable data item tied to one record by recordId, reporting its
 * RecordDataType.
 */
package vet.inpulse.core.models.cloud.dto

import vet.inpulse.core.models.model.RecordDataType

sealed interface RecordDataDTO : SynchronizableDTO {
    val recordId: String

    val deleted: Boolean

    fun type(): RecordDataType
}

package vet.inpulse.app.shared.acquisition.data

import java.io.Serializable
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * Represents a reference to a unique record of [type] with the id [recordId].
 */
data class RecordRef(
    val type: RecordType,
    val recordId: Uuid,
) : Serializable

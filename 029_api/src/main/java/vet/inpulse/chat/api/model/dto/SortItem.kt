package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * Sort item schema.
 */
@Serializable
public data class SortItem(
    /** Sort direction. */
    val direction: Int,
    /** Key for sort */
    val field: String
)

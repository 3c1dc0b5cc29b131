package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * Totals for one reaction type on a message.
 */
@Serializable
data class StreamChatDownstreamReactionGroupDto(
    val count: Int,
    val sum_scores: Int,
    val first_reaction_at: String? = null,
    val last_reaction_at: String? = null,
)

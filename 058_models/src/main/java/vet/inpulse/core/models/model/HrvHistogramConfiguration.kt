package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

/**
 * Only one of groupsAmount or step applies, chosen by controlledByGroupsAmount; the other is kept
 * but ignored.
 */
@Serializable
data class HrvHistogramConfiguration(
    val controlledByGroupsAmount: Boolean = true,// true if controlled by groups amount, false if controlled by step
    val groupsAmount: Int = 40,
    val step: Int = 10
)

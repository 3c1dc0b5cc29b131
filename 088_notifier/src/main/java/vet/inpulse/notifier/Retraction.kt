package vet.inpulse.notifier

import kotlinx.serialization.Serializable

/**
 * A retraction frame: carries the ids of earlier notifications to withdraw, plus an optional
 * collapse key.
 */
@Serializable
data class Retraction(
    val id: UInt,
    val retractsIds: List<UInt>,
    val collapseKey: String? = null,
)

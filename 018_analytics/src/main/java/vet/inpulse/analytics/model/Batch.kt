package vet.inpulse.analytics.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Body of the batch call: the stored events, each tagged with its type through the [Trackable]
 * serial names, plus the context and integrations shared by all of them.
 */
@Serializable
data class Batch(
    val batch: List<Trackable>,
    val context: JsonElement? = null,
    val integrations: JsonElement? = null,
)

/*
 * Serializable type-value pair; toString turns type "A" with value "1" into "A: 1".
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationId(
    val type: String,
    val value: String
) {
    override fun toString(): String =
        "$type: $value"
}

/*
 * Describes a filter as one of three serializable variants sharing a description, decoded
 * polymorphically by kotlinx.serialization.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface FilterDefinition {
    val description: String

    @Serializable
    @SerialName("Butter")
    data class Butter(
        override val description: String,
        val responseType: FilterResponseType,
        val order: Int,
        val cutoffFrequency: Float,
    ) : FilterDefinition

    /**
     * Without a SerialName, this variant and Generic use their fully qualified class names as the
     * type discriminator.
     */
    @Serializable
    data class Notch(
        override val description: String,
        val notchFrequency: Float,
        val width: Float,
    ) : FilterDefinition

    @Serializable
    data class Generic(
        override val description: String,
        val numerator: List<Float>,
        val denominator: List<Float>,
    ) : FilterDefinition {
        init {
            // Throws IllegalArgumentException when the numerator is longer, e.g. three numerator
            // coefficients with two denominator coefficients.
            require(denominator.size >= numerator.size)
        }
    }
}

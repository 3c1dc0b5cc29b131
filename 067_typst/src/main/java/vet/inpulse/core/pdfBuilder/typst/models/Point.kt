/*
 * Serializable model of a circular marker, holding a center coordinate, a radius and a color
 * string, serialized under the name V1.
 */
package vet.inpulse.core.pdfBuilder.typst.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface Point {
    @Serializable
    @SerialName("V1")
    data class V1(
        val center: Coordinate,
        val radius: Float,
        val color: String
    )
}

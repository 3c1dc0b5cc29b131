/*
 * Models a serializable border line from a start to an end coordinate, with color, default
 * thickness 0.6 and default stroke "solid".
 */
package vet.inpulse.core.pdfBuilder.typst.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface Border {
    @Serializable
    @SerialName("V1")
    data class V1(
        val start: Coordinate,
        val end: Coordinate,
        val color: String,
        val thickness: Float = 0.6f,
        val stroke: String = "solid",
    )
}

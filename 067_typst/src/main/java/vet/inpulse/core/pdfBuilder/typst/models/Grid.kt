/*
 * Serializable grid data spanning a start and end coordinate, with separate major and minor line
 * colors, named V1.
 */
package vet.inpulse.core.pdfBuilder.typst.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface Grid {

    @Serializable
    @SerialName("V1")
    data class V1(
        val start: Coordinate,
        val end: Coordinate,
        val majorColor: String,
        val minorColor: String,
    )

}

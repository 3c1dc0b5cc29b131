/*
 * Generic serializable point holding an x value, a y value and a color, with the color encoded by
 * ColorArgbAsHexStringSerializer.
 */
package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
data class XYPoint<X, Y>(
    val x: X,
    val y: Y,
    @Serializable(with = ColorArgbAsHexStringSerializer::class) val color: ColorArgb,
)

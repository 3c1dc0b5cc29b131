/*
 * Serializable point holding an index, the latest RR interval in milliseconds, and a color written
 * through ColorArgbAsHexStringSerializer.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
data class HrvPoint(
    val rIndex: Int,
    val lastRRinMs: Float,
    @Serializable(with = ColorArgbAsHexStringSerializer::class)
    val color: ColorArgb,
)

/*
 * Derives minor and major grid line factors from a contrast setting; higher contrast lowers both.
 */
package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable

@Serializable
data class GridContrast(
    val controller: Contrast,
) {

    /**
     * Matches exact floats, so contrast 2 gives 0.85; any value other than 1, 2 or 3 gets the
     * level-3 factors.
     */
    val minor: Float get() = when (controller.value) {
        1f -> 0.90f
        2f -> 0.85f
        3f -> 0.80f
        else -> 0.80f
    }

    val major: Float get() = when (controller.value) {
        1f -> 0.80f
        2f -> 0.70f
        3f -> 0.60f
        else -> 0.60f
    }

    companion object {
        val default = GridContrast(Contrast.Default)
    }
}

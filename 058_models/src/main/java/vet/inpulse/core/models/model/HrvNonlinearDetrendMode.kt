/*
 * Serializable two-mode detrend setting; constants are encoded by name, so renaming one breaks
 * previously saved data.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
enum class HrvNonlinearDetrendMode {
    NONE,
    SMOOTHNESS_PRIORS
}

/*
 * Holds one serializable alert range: lower and upper bounds plus an on/off flag.
 */
package vet.inpulse.core.acquisition.modules.implementations.alerts

import kotlinx.serialization.Serializable

@Serializable
data class AcquisitionAlertConfiguration(
    val minValue: Float,
    val maxValue: Float,
    val active: Boolean = true
)

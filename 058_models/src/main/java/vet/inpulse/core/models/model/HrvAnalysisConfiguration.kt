package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

/**
 * Settings an HRV analysis was computed with, stored beside its results.
 */
@Serializable
data class HrvAnalysisConfiguration(
    val nonlinearDetrendMode: HrvNonlinearDetrendMode = HrvNonlinearDetrendMode.NONE,
    val symbolicPreset: HrvSymbolicPreset = HrvSymbolicPreset.PORTA_CLASSIC,
)

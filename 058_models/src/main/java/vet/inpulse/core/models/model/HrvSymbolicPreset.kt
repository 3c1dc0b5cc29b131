/*
 * Serializable choice among four symbolic presets, also encoded by constant name when serialized.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
enum class HrvSymbolicPreset { BINARY_THRESHOLD, PORTA_CLASSIC, PORTA_ZSCORE, UNIQUE_COUNT }

/*
 * Describes a species-parameter preset: either one that carries only a base species, or a named
 * custom one that also carries its own SpeciesParams.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.sigproc.detector.SpeciesParams

sealed interface SpeciesParamsPreset {
    val baseSpecies: KnownSpecies

    data class InpulseDefault(override val baseSpecies: KnownSpecies) :
        SpeciesParamsPreset

    data class Custom(
        val name: String,
        override val baseSpecies: KnownSpecies,
        val params: SpeciesParams,
    ) : SpeciesParamsPreset
}

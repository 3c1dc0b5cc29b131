/*
 * Picks which trained segmentation model variant serves a species id, with a fallback for every
 * other result of the parse.
 */
package vet.inpulse.app.analysis.ecg.services.ml

import vet.inpulse.core.models.model.KnownSpecies

enum class SegmentationTrainedModelType {
    /**
     * Declaration order sets the ordinals: DOG is 0, CAT is 1 and HORSE is 2.
     */
    DOG, CAT, HORSE;

    companion object {
        // Species without a dedicated model use the dog model.
        fun fromSpeciesId(speciesId: Int?): SegmentationTrainedModelType {
            return when (KnownSpecies.parse(speciesId)) {
                KnownSpecies.HORSE -> HORSE
                KnownSpecies.CAT -> CAT
                else -> DOG
            }
        }
    }
}

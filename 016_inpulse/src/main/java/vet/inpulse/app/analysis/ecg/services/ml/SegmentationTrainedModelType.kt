/*
 * Maps a known species to its trained segmentation model and the minimum and maximum window
 * lengths, in samples, that segment accepts for it.
 */
package vet.inpulse.app.analysis.ecg.services.ml

import vet.inpulse.core.models.model.KnownSpecies

enum class SegmentationTrainedModelType(val modelMinInputLength: Int, val modelMaxInputLength: Int) {
    DOG(100, 400),
    CAT(100, 400),
    HORSE(200, 1000);

    companion object {
        /**
         * Unlike fromSpeciesIdOrNull, an id with no matching model throws IllegalStateException
         * through checkNotNull.
         */
        fun fromSpeciesId(speciesId: Int): SegmentationTrainedModelType {
            return checkNotNull(fromSpeciesIdOrNull(speciesId)) { "could not find species from id: $speciesId" }
        }

        fun fromSpeciesIdOrNull(speciesId: Int?): SegmentationTrainedModelType? {
            val species = KnownSpecies.parse(speciesId)
            return when (species) {
                KnownSpecies.DOG -> DOG
                KnownSpecies.CAT -> CAT
                KnownSpecies.HORSE -> HORSE
                else -> null
            }
        }
    }
}

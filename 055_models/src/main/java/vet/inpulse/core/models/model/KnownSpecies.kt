package vet.inpulse.core.models.model

/**
 * Known species with their database IDs, plus an [UNKNOWN] fallback.
 */
enum class KnownSpecies(val dbId: Int) {
    UNKNOWN(0),
    DOG(1),
    CAT(2),
    HORSE(3),
    MUSTELINA(4),
    RODENT(8);

    companion object {
        fun parse(dbId: Int?): KnownSpecies {
            // Returns [UNKNOWN] for a null or unmatched id instead of throwing.
            if (dbId == null) return UNKNOWN
            // Ids are sparse (8 follows 4), so match by dbId rather than ordinal; any unlisted id,
            // including negatives, falls back to UNKNOWN.
            return entries.firstOrNull { it.dbId == dbId } ?: UNKNOWN
        }
    }
}

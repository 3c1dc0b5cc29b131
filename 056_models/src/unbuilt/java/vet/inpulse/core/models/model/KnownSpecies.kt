/*
 * Species identified by stored integer IDs, decoded with a fallback to UNKNOWN.
 */
package vet.inpulse.core.models.model

enum class KnownSpecies(val dbId: Int) {
    UNKNOWN(0),
    DOG(1),
    CAT(2),
    HORSE(3),
    MUSTELINA(4);

    companion object {
        fun parse(dbId: Int?): KnownSpecies {
            // Null returns UNKNOWN here, and IDs that match no entry, such as 9, also give
            // UNKNOWN.
            if (dbId == null) return UNKNOWN
            return entries.firstOrNull { it.dbId == dbId } ?: UNKNOWN
        }
    }
}

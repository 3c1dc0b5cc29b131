/*
 * Enumerates the table kinds whose versions are tracked separately, with a lenient parser from
 * names.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

/**
 * Tipos de tablas que se pueden deferenciar versionamiento
 */
@Serializable
enum class DbVersionType {
    UNKNOWN,
    DRUG,
    SPECIES,
    BREED,
    DRUG_CLASSIFICATION,
    DRUG_COMBINATION;

    companion object {
        /**
         * Uppercases first, so "drug" gives DRUG; any unmatched name, e.g. "foo", gives UNKNOWN
         * instead of throwing.
         */
        fun parse(str: String): DbVersionType = try {
            DbVersionType.valueOf(str.uppercase())
        } catch (e: IllegalArgumentException) {
            UNKNOWN
        }
    }
}

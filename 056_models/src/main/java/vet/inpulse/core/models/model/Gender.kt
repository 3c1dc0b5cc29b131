/*
 * Maps a stored integer or an enum constant name to a gender. Null or unmatched input falls back
 * to UNKNOWN, so parsing never throws.
 */
package vet.inpulse.core.models.model

enum class Gender(val dbValue: Int) {
    UNKNOWN(0),
    MALE(1),
    FEMALE(2);

    companion object {
        fun parse(dbValue: Int?): Gender {
            return entries.firstOrNull { it.dbValue == dbValue } ?: UNKNOWN
        }

        fun parseName(name: String?): Gender {
            return entries.firstOrNull { it.name == name } ?: UNKNOWN
        }
    }
}

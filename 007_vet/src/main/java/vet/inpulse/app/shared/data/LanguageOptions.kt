/*
 * Maps the supported UI languages, each with its own display text, to and from Locale values.
 */
package vet.inpulse.app.shared.data

import vet.inpulse.shared.models.Locale

enum class LanguageOptions(
    val displayText: String
) {
    PT("Português"),
    EN("English"),
    ES("Español");

    companion object {
        /**
         * Matches only the language code; any code other than pt or es, including en, falls back
         * to EN.
         */
        fun fromLocale(locale: Locale): LanguageOptions = when (locale.language) {
            "pt" -> PT
            "es" -> ES
            else -> EN
        }

        fun LanguageOptions.toLocale(): Locale = when (this) {
            PT -> Locale("pt")
            EN -> Locale("en")
            ES -> Locale("es")
        }
    }

}

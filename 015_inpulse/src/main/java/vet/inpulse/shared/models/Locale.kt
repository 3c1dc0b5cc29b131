/*
 * Wraps a java.util.Locale built from a language and an optional country; the companion's default
 * reads and writes the JVM-wide default locale.
 */
package vet.inpulse.shared.models

class Locale {

    val jvmLocale: java.util.Locale

    constructor(language: String) {
        jvmLocale = java.util.Locale(language)
    }

    constructor(language: String, country: String) {
        jvmLocale = java.util.Locale(language, country)
    }

    val language: String
        get() = jvmLocale.language

    /**
     * java.util.Locale returns an empty string, not null, when no country was given.
     */
    val country: String?
        get() = jvmLocale.country

    companion object {

        var default: Locale
            get() = java.util.Locale.getDefault().toSharedLocale()
            set(value) = java.util.Locale.setDefault(value.jvmLocale)

    }

    fun toLanguageTag(): String =
        jvmLocale.toLanguageTag()

}

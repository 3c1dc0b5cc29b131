package vet.inpulse.shared.models

actual class Locale {

    val jvmLocale: java.util.Locale

    constructor(language: String) {
        jvmLocale = java.util.Locale(language)
    }

    constructor(language: String, country: String) {
        jvmLocale = java.util.Locale(language, country)
    }

    actual val language: String
        get() = jvmLocale.language

    /**
     * The JVM returns an empty string, not null, when no country was given.
     */
    actual val country: String?
        get() = jvmLocale.country

    actual companion object {

        /**
         * Reads and writes the JVM-wide default, so setting it affects every java.util.Locale user
         * in the process.
         */
        actual var default: Locale
            get() = java.util.Locale.getDefault().toSharedLocale()
            set(value) = java.util.Locale.setDefault(value.jvmLocale)

    }

    actual fun toLanguageTag(): String =
        jvmLocale.toLanguageTag()

}

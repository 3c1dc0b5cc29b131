/*
 * Converts a JVM locale to the shared wrapper, keeping only language and country.
 */
package vet.inpulse.shared.models

internal fun java.util.Locale.toSharedLocale(): Locale =
    Locale(language, country)

/*
 * Parses language tags into the shared Locale and supplies fixed US and BR locales.
 */
@file:JvmName("LocaleKt")

package vet.inpulse.shared.models

fun Locale.Companion.fromLanguageTag(
    languageTag: String,
    separator: String = "-",
): Locale {
    val infos = languageTag.split(separator)
    val language = infos.first()
    // For "pt-BR" the country is BR; for "pt" it is null, so the one-argument constructor is used.
    val country = infos.getOrNull(1)
    return (country?.let { Locale(language, it) }) ?: Locale(language)
}

val Locale.Companion.US: Locale
    get() = Locale("en", "US")

val Locale.Companion.BR: Locale
    get() = Locale("pt", "BR")

package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.preferences.AppPreferencesKeys
import vet.inpulse.shared.models.Locale
import vet.inpulse.shared.models.fromLanguageTag

/**
 * Stores the locale as a language tag string rather than as a structured value.
 */
interface LocalePreference {

    /**
     * Gets a [StateFlow] describing the user's currently focused [Locale], as set
     * [setLocale]. Emits the default locale (see: [Locale.default]) if
     * the user preference is not set.
     *
     * See also: [setLocale]
     */
    val locale: StateFlow<Locale>

    /**
     * Sets the user's focused locale.
     */
    fun setLocale(locale: Locale)

    /**
     * Reads the user's currently focused [Locale], as set by
     * [setLocale]. Returns the default locale (see: [Locale.default]) if
     * the user preference is not set or cannot be parsed.
     *
     * See also: [setLocale]
     */
    fun Preferences.getLocale(): Locale {
        // A missing key and a tag that fromLanguageTag cannot resolve both yield Locale.default.
        return this[AppPreferencesKeys.locale]
            ?.let { languageTag ->  Locale.fromLanguageTag(languageTag) }
            ?: Locale.default
    }

    /**
     * Sets the user's focused locale.
     */
    fun MutablePreferences.setLocale(locale: Locale) {
        // The tag written here must round-trip through fromLanguageTag, or the saved choice
        // silently reverts to the default on the next read.
        this[AppPreferencesKeys.locale] = locale.toLanguageTag()
    }
}

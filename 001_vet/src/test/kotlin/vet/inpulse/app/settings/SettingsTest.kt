/*
 * Sets the language, temperature unit and experimental mode through AppPreferences, waits until
 * the program's flows report each new value, then decodes the DataStore file in the environment's
 * app data folder with PreferencesSerializer and reads it back with AppPreferences' own readers.
 */
package vet.inpulse.app.settings

import androidx.datastore.preferences.core.PreferencesSerializer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.buffer
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.data.LanguageOptions.Companion.toLocale
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit

/**
 * Settings: what the user picks goes through the program's AppPreferences, reaches the screens
 * that follow it, and is in app.preferences_pb for the next start to read.
 */
class SettingsTest {

    @Test
    fun chosenSettingsReachTheProgramAndAreInThePreferencesFile() = AppTestEnvironment().use { env ->
        val prefs = env.koin.get<AppPreferences>()
        val root = env.koin.get<RootViewModel>()

        // The writes are judged by the flows below, not by the setters returning.
        prefs.setLocale(LanguageOptions.EN.toLocale())
        prefs.setSelectedTemperatureUnit(TemperatureUnit.FAHRENHEIT)
        prefs.setExperimentalMode(true)
        runBlocking {
            // first with a predicate skips earlier values, such as the starting language, so
            // hitting the 20,000 ms limit means the chosen value never arrived.
            withTimeout(20_000) { root.languageOptions.first { it == LanguageOptions.EN } }
            withTimeout(20_000) { prefs.selectedTemperatureUnit.first { it == TemperatureUnit.FAHRENHEIT } }
            withTimeout(20_000) { prefs.experimentalModeEnabled.first { it } }
        }

        // The file is read only after all three flows have shown the new values.
        val file = env.settings.appData / "app.preferences_pb"
        val stored = runBlocking { PreferencesSerializer.readFrom(FileSystem.SYSTEM.source(file).buffer()) }
        // with(prefs) puts the AppPreferences readers in scope for the decoded Preferences, so the
        // test reads the same keys the program reads.
        with(prefs) {
            assertEquals("en", stored.getLocale().language)
            assertEquals(TemperatureUnit.FAHRENHEIT, stored.getSelectedTemperatureUnit())
            assertTrue(stored.getExperimentalModeEnabled())
        }
    }
}

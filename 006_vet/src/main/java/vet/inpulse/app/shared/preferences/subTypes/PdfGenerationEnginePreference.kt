/*
 * Holds the PDF engine choice as a StateFlow with a setter. Preferences extensions store the
 * constant's name and parse it back with valueOf.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.preferences.AppPreferencesKeys

interface PdfGenerationEnginePreference {
    val pdfGenerationEngine: StateFlow<PdfGenerationEngine>
    fun setPdfGenerationEngine(pdfGenerationEngine: PdfGenerationEngine)

    val Preferences.pdfGenerationEngine: PdfGenerationEngine
        get() {
            // A missing key and a name that valueOf rejects, such as "PRINTER", both give LOCALLY,
            // so this getter never throws.
            return this[AppPreferencesKeys.pdfGenerationEngine]?.let {
                try {
                    PdfGenerationEngine.valueOf(it)
                } catch (_: IllegalArgumentException) {
                    null
                }
            } ?: PdfGenerationEngine.LOCALLY
        }

    fun MutablePreferences.setPdfGenerationEngine(pdfGenerationEngine: PdfGenerationEngine) {
        // The stored value is the name, so renaming a constant makes older stored values read back
        // as LOCALLY.
        this[AppPreferencesKeys.pdfGenerationEngine] = pdfGenerationEngine.name
    }
}

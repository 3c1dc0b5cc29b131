/*
 * Lets a collector of language options receive locales by converting each emitted locale before
 * passing it on.
 */
package vet.inpulse.app.shared.auth

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.shared.models.Locale

internal class MappedLanguageOptionsCollector(
    private val downstream: FlowCollector<LanguageOptions?>
) : FlowCollector<Locale?> {
    override suspend fun emit(value: Locale?) {
        // Each value is mapped and forwarded within the same call, so order is kept.
        val languageOption = LanguageOptions.fromLocale(value)
        downstream.emit(languageOption)
    }
}

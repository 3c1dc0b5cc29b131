/*
 * Converts each upstream Locale into LanguageOptions via LanguageOptions.fromLocale and emits it
 * downstream, one output per input, in arrival order.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.shared.models.Locale

class LanguageOptionsCollector(
    private val collector: FlowCollector<LanguageOptions>
) : FlowCollector<Locale> {
    override suspend fun emit(value: Locale) {
        val data = LanguageOptions.fromLocale(value)

        collector.emit(data)
    }
}

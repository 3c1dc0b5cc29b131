/*
 * Exposes a locale flow as a flow of language options by wrapping each downstream collector in the
 * mapping collector.
 */
package vet.inpulse.app.shared.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.shared.models.Locale

internal class MappedLanguageOptionsFlow(private val upstream: Flow<Locale?>) :
    Flow<LanguageOptions?> {
    override suspend fun collect(collector: FlowCollector<LanguageOptions?>) {
        val mappedCollector = MappedLanguageOptionsCollector(collector)
        // Nothing runs until someone collects, and each collection subscribes to upstream again.
        upstream.collect(mappedCollector)
    }
}

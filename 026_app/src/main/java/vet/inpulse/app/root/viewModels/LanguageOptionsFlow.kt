/*
 * Cold flow of language options: every collect subscribes to the Locale upstream again and
 * converts each value through LanguageOptionsCollector before passing it on.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.shared.models.Locale

internal class LanguageOptionsFlow(
    private val upstream: Flow<Locale>
) : Flow<LanguageOptions> {
    override suspend fun collect(collector: FlowCollector<LanguageOptions>) {
        upstream.collect(LanguageOptionsCollector(collector))
    }
}

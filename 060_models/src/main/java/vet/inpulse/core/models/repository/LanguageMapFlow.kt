/*
 * Turns any flow into a flow of AvailableLanguage: collecting it wraps the caller's collector so
 * each upstream value is looked up in StringsRepository.
 */
package vet.inpulse.core.models.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.utils.AvailableLanguage

class LanguageMapFlow(
    private val upstream: Flow<*>,
    private val repository: StringsRepository
) : Flow<AvailableLanguage> {
    override suspend fun collect(collector: FlowCollector<AvailableLanguage>) {
        // Each collect call starts a new upstream collection; every value is cast to Locale before
        // lookup, so other element types throw.
        upstream.collect(LanguageMapCollector(collector, repository))
    }
}

package vet.inpulse.core.models.repository

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.utils.AvailableLanguage
import vet.inpulse.shared.models.Locale

// Maps each upstream Locale to its AvailableLanguage before passing it on.
class LanguageMapCollector<T>(
    private val downstream: FlowCollector<AvailableLanguage>,
    private val repository: StringsRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast fails with a ClassCastException for any non-Locale value, ending collection. No
        // element is skipped or emitted for it.
        downstream.emit(repository.getAvailableLanguage(value as Locale))
    }
}

/*
 * Turns a stream of locales into a stream of their language values.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import vet.inpulse.shared.models.Locale

class LocaleLanguageFlow(private val upstream: Flow<Locale>) : Flow<String> by upstream.map({ it.language })

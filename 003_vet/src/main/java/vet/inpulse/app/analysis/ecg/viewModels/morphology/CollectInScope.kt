/*
 * Feeds each value of one flow to a callback.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal class CollectInScope(
    private val flow1: Flow<Any?>,
    private val op: (Any?) -> Unit
) {
    suspend operator fun invoke() {
        val action = CollectInScopeAction(op)
        // Suspends until the flow ends; op never suspends, so collectLatest cannot cancel it
        // midway.
        flow1.collectLatest { action(it) }
    }
}

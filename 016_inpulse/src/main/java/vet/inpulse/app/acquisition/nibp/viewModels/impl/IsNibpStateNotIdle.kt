/*
 * Suspending predicate that is true for every NIBP state except IDLE.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import vet.inpulse.core.acquisition.modules.NibpState

internal class IsNibpStateNotIdle : suspend (NibpState) -> Boolean {
    override suspend fun invoke(state: NibpState): Boolean = state != NibpState.IDLE
}

/*
 * Builds the verbose log line for a hasChanges result, naming the dispatcher of the view model's
 * scope.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import kotlin.coroutines.ContinuationInterceptor

internal class HasChangesDispatcherLog(
    private val diff: Boolean,
    private val viewModel: AnestheticRecordProfileViewModel,
) : () -> String {
    /**
     * The interceptor is read from the scope's context when the message is built, and it prints as
     * null if the context has none.
     */
    override fun invoke(): String = "hasChanges evaluated: $diff (dispatcher: ${viewModel.scope.coroutineContext[ContinuationInterceptor]})"
}

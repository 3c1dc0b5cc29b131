/*
 * Feeds the module's result stream into a NibpResultCollector until the stream ends.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import kotlin.jvm.internal.Ref

import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule

private suspend fun collectNibpResults(
    module: NibpAcquisitionControllerModule,
    viewModel: NibpAcquisitionViewModelImpl,
    scope: CoroutineScope,
) {
    // This holder is shared across emissions, so each success can cancel the previous timer.
    val timerJob = Ref.ObjectRef<Job?>()
    module.nibpResultStream
        .collect(NibpResultCollector(viewModel, timerJob, scope))
}

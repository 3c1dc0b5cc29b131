/*
 * Passes the module's online oscillometry samples to onNibpOnlineOscilometrySample, but only while
 * isInflatingCuff is true. The samples are buffered, early ones after control are dropped through
 * a shared counter, and the rest go through downSampling(10).
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.atomicfu.AtomicInt
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.filter
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.acquisition.utils.coroutines.downSampling

private suspend fun NibpAcquisitionViewModelImpl.configureAcquisitionModule9(
    module: NibpAcquisitionControllerModule,
    counterDiscardFirstDataAfterControlling: AtomicInt,
) {
    val fs = module.sampleFrequency
    // Example with fs = 100: the buffer keeps the newest 1000 samples and drops the oldest when
    // collection lags. incrementAndGet returns 200 on its 200th call, so samples pass from that
    // call on.
    val firstTwoSecondsDiscarded = module
        .nibpOnlineOscilometryStream
        .buffer(10 * fs, BufferOverflow.DROP_OLDEST)
        .filter { isInflatingCuff.value }
        // Drops the first 2 * fs samples (two seconds of data)
        .filter { counterDiscardFirstDataAfterControlling.incrementAndGet() >= (2 * fs) }
        .downSampling(10)

    // Suspends until the stream completes.
    firstTwoSecondsDiscarded.collect { onNibpOnlineOscilometrySample(it) }
}

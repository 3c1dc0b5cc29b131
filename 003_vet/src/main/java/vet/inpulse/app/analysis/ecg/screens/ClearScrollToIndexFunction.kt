/*
 * Wraps a view model as a no-argument function; each invocation calls its clearScrollToIndex and
 * returns Unit.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class ClearScrollToIndexFunction(private val receiver: EcgAnalysisHrvViewModel) : Function0<Unit>, Function<Unit> {
    public override operator fun invoke() {
        receiver.clearScrollToIndex()
    }
}

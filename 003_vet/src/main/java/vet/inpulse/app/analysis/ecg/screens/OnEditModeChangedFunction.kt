/*
 * Adapts a view model into a one-argument Boolean callback; each invocation passes the editMode
 * flag unchanged to onEditModeChanged.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class OnEditModeChangedFunction(private val receiver: EcgAnalysisHrvViewModel) : Function1<Boolean, Unit>, Function<Unit> {
    public override operator fun invoke(editMode: Boolean) {
        receiver.onEditModeChanged(editMode)
    }
}

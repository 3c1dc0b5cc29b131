/*
 * Turns the view model into a function object that takes a Boolean.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

internal class OnEditModeChangedAction(private val receiver: EcgAnalysisHrvViewModel) : (Boolean) -> Unit {
    /**
     * Forwards the edit-mode flag unchanged.
     */
    override fun invoke(editMode: Boolean) = receiver.onEditModeChanged(editMode)
}

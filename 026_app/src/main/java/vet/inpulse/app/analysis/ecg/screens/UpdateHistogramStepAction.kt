/*
 * Wraps the view model as an (Int) -> Unit that forwards a histogram step value.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

internal class UpdateHistogramStepAction(private val receiver: EcgAnalysisHrvViewModel) : (Int) -> Unit {
    /**
     * Nothing is validated here, so zero or negative steps reach the view model as given.
     */
    override fun invoke(step: Int) = receiver.updateHistogramStep(step)
}

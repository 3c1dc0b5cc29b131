/*
 * Exposes the view model's heart-rate reset as a function value with no arguments.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

internal class ResetHeartRatesAction(private val receiver: EcgAnalysisHrvViewModel) : () -> Unit {
    /**
     * Every invocation goes straight to the view model.
     */
    override fun invoke() = receiver.resetHeartRates()
}

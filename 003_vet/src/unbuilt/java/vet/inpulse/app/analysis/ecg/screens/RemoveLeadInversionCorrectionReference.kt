/*
 * Exposes removeLeadInversionCorrection of a view model as a one-argument function value taking an
 * Int.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

// Bound reference to EcgAnalysisViewModel.removeLeadInversionCorrection
internal class RemoveLeadInversionCorrectionReference(
    receiver: EcgAnalysisViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    EcgAnalysisViewModel::class.java,
    "removeLeadInversionCorrection",
    "removeLeadInversionCorrection(I)V",
    0
), Function1<Int, Unit> {
    /**
     * The Int goes through unchanged; what it selects, and any range check on it, is left to the
     * view model.
     */
    override fun invoke(p0: Int) {
        (receiver as EcgAnalysisViewModel).removeLeadInversionCorrection(p0)
    }
}

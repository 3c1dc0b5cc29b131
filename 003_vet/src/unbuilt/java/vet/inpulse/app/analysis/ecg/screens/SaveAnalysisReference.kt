/*
 * Exposes a view model's saveAnalysis as a no-argument function value, so a save action can be
 * passed to UI code; each invoke makes one save call.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

// Bound reference to EcgAnalysisViewModel.saveAnalysis
internal class SaveAnalysisReference(
    receiver: EcgAnalysisViewModel
) : FunctionReferenceImpl(
    0,
    receiver,
    EcgAnalysisViewModel::class.java,
    "saveAnalysis",
    "saveAnalysis()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as EcgAnalysisViewModel).saveAnalysis()
    }
}

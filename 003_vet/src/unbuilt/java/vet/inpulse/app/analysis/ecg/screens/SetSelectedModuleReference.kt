/*
 * Gives UI code a one-argument function value that forwards a chosen EcgAnalysisModules value to
 * the view model's setSelectedModule.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

// Bound reference to EcgAnalysisViewModel.setSelectedModule
internal class SetSelectedModuleReference(
    receiver: EcgAnalysisViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    EcgAnalysisViewModel::class.java,
    "setSelectedModule",
    "setSelectedModule(Lvet/inpulse/app/analysis/ecg/utils/EcgAnalysisModules;)V",
    0
), Function1<EcgAnalysisModules, Unit> {
    /**
     * The cast back to the view model cannot fail because the constructor accepts only that type
     * as the receiver.
     */
    override fun invoke(p0: EcgAnalysisModules) {
        (receiver as EcgAnalysisViewModel).setSelectedModule(p0)
    }
}

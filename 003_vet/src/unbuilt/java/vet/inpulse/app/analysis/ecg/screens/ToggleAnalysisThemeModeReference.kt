/*
 * Exposes toggleAnalysisThemeMode of a view model as a no-argument function value; each invocation
 * makes exactly one call to it, and the callable keeps no state of its own.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

// Bound reference to EcgAnalysisViewModel.toggleAnalysisThemeMode
internal class ToggleAnalysisThemeModeReference(
    receiver: EcgAnalysisViewModel
) : FunctionReferenceImpl(
    0,
    receiver,
    EcgAnalysisViewModel::class.java,
    "toggleAnalysisThemeMode",
    "toggleAnalysisThemeMode()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as EcgAnalysisViewModel).toggleAnalysisThemeMode()
    }
}

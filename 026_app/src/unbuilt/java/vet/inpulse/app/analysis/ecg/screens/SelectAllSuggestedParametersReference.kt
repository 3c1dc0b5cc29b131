/*
 * Exposes the conclusion view model's selectAllSuggestedParameters as a bound no-argument
 * function, so the screen can wire it to a control as an ordinary lambda.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

internal class SelectAllSuggestedParametersReference(receiver: Any?) : FunctionReferenceImpl(0, receiver, EcgAnalysisReportConclusionViewModel::class.java, "selectAllSuggestedParameters", "selectAllSuggestedParameters()V", 0), Function0<Unit> {
    /**
     * Each call forwards straight to the bound view model and returns nothing.
     */
    override fun invoke() {
        (receiver as EcgAnalysisReportConclusionViewModel).selectAllSuggestedParameters()
    }
}

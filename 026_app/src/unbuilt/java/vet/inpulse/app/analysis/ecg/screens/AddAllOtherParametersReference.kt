/*
 * Lets a screen hand the conclusion view model's addAllOtherParameters action around as a plain
 * no-argument function bound to one receiver.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

internal class AddAllOtherParametersReference(receiver: Any?) : FunctionReferenceImpl(0, receiver, EcgAnalysisReportConclusionViewModel::class.java, "addAllOtherParameters", "addAllOtherParameters()V", 0), Function0<Unit> {
    /**
     * The receiver is cast on every call, so binding any other type fails here with a
     * ClassCastException.
     */
    override fun invoke() {
        (receiver as EcgAnalysisReportConclusionViewModel).addAllOtherParameters()
    }
}

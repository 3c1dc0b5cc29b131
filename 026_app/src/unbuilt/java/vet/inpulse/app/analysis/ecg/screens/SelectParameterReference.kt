/*
 * Turns the conclusion view model's selectParameter into a one-argument function bound to a single
 * view model, forwarding each EcgReportParameter it receives.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.core.models.model.EcgReportParameter

/**
 * FunctionReferenceImpl compares owner, name, signature and receiver for equality, so the arity
 * and signature given here must match selectParameter's real parameter type.
 */
internal class SelectParameterReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, EcgAnalysisReportConclusionViewModel::class.java, "selectParameter", "selectParameter(Lvet/inpulse/core/models/model/EcgReportParameter;)V", 0), Function1<EcgReportParameter, Unit> {
    override fun invoke(p0: EcgReportParameter) {
        (receiver as EcgAnalysisReportConclusionViewModel).selectParameter(p0)
    }
}

/*
 * Wraps the conclusion view model's updateSelectedParameter as a two-argument bound function
 * taking a nullable Int and an EcgReportParameter, forwarding both in order.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.core.models.model.EcgReportParameter

/**
 * The signature names java.lang.Integer because the first argument is a nullable Int, which the
 * JVM carries boxed.
 */
internal class UpdateSelectedParameterReference(receiver: Any?) : FunctionReferenceImpl(2, receiver, EcgAnalysisReportConclusionViewModel::class.java, "updateSelectedParameter", "updateSelectedParameter(Ljava/lang/Integer;Lvet/inpulse/core/models/model/EcgReportParameter;)V", 0), Function2<Int?, EcgReportParameter, Unit> {
    override fun invoke(p0: Int?, p1: EcgReportParameter) {
        (receiver as EcgAnalysisReportConclusionViewModel).updateSelectedParameter(p0, p1)
    }
}

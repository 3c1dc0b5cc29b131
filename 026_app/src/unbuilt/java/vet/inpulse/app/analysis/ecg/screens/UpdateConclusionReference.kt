/*
 * Binds the conclusion view model's updateConclusion as a one-argument String function that a text
 * input can call with each new conclusion text.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

/**
 * The name and signature must stay in step with updateConclusion(String) for equality and
 * reflection.
 */
internal class UpdateConclusionReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, EcgAnalysisReportConclusionViewModel::class.java, "updateConclusion", "updateConclusion(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as EcgAnalysisReportConclusionViewModel).updateConclusion(p0)
    }
}

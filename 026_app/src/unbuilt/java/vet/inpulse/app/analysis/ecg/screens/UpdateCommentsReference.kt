/*
 * Binds the conclusion view model's updateComments as a one-argument String function, so a text
 * input can push each edit to that view model.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

internal class UpdateCommentsReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, EcgAnalysisReportConclusionViewModel::class.java, "updateComments", "updateComments(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    /**
     * The string is passed on unchanged, and the receiver cast fails if another type was bound.
     */
    override fun invoke(p0: String) {
        (receiver as EcgAnalysisReportConclusionViewModel).updateComments(p0)
    }
}

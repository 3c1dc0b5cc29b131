/*
 * Wraps a view model as a one-argument callable that forwards an electrode inversion correction
 * type to addLeadInversionCorrection, so UI code can hold it as a plain function value. The
 * constructor gives FunctionReferenceImpl the arity, receiver, owner class, method name and JVM
 * signature that describe the callable.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType

// Bound reference to EcgAnalysisViewModel.addLeadInversionCorrection
internal class AddLeadInversionCorrectionReference(
    receiver: EcgAnalysisViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    EcgAnalysisViewModel::class.java,
    "addLeadInversionCorrection",
    "addLeadInversionCorrection(Lvet/inpulse/app/shared/analysis/ecg/data/ElectrodeInversionCorrectionType;)V",
    0
), Function1<ElectrodeInversionCorrectionType, Unit> {
    /**
     * The cast back to the view model holds because the constructor accepts only an
     * EcgAnalysisViewModel as receiver.
     */
    override fun invoke(p0: ElectrodeInversionCorrectionType) {
        (receiver as EcgAnalysisViewModel).addLeadInversionCorrection(p0)
    }
}

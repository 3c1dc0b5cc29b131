/*
 * Binds updateSelectedState as a callback whose parameter is a nullable BrazilianUF, so callers
 * may pass null through to the view model.
 */
package vet.inpulse.app.root.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import vet.inpulse.app.registration.utils.BrazilianUF
import vet.inpulse.app.root.viewModels.OrgBillingInfosViewModel

private class UpdateSelectedStateRef(receiver: Any?) :
    FunctionReferenceImpl(
        1, receiver, OrgBillingInfosViewModel::class.java,
        "updateSelectedState", "updateSelectedState(Lvet/inpulse/app/registration/utils/BrazilianUF;)V", 0
    ), Function1<BrazilianUF?, Unit> {
    /**
     * The JVM descriptor carries no nullability marker; nullability appears only in the Function1
     * type argument.
     */
    override fun invoke(p1: BrazilianUF?) = (receiver as OrgBillingInfosViewModel).updateSelectedState(p1)
}

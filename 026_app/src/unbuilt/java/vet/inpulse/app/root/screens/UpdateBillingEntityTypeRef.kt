/*
 * Adapts the view model's updateBillingEntityType into a one-argument callback that takes a
 * BillingEntityType and is bound to the given receiver.
 */
package vet.inpulse.app.root.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import vet.inpulse.app.root.viewModels.OrgBillingInfosViewModel
import vet.inpulse.app.root.views.createNewOrg.BillingEntityType

/**
 * The descriptor names BillingEntityType by its JVM class path, which has to match the real
 * parameter type for reflection to resolve it.
 */
private class UpdateBillingEntityTypeRef(receiver: Any?) :
    FunctionReferenceImpl(
        1, receiver, OrgBillingInfosViewModel::class.java,
        "updateBillingEntityType", "updateBillingEntityType(Lvet/inpulse/app/root/views/createNewOrg/BillingEntityType;)V", 0
    ), Function1<BillingEntityType, Unit> {
    /**
     * Forwards the value unchanged after casting the stored receiver.
     */
    override fun invoke(p1: BillingEntityType) = (receiver as OrgBillingInfosViewModel).updateBillingEntityType(p1)
}

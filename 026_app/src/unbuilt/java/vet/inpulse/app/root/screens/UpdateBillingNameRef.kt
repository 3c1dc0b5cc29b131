/*
 * Binds updateBillingName of an OrgBillingInfosViewModel into a String-to-Unit function value, so
 * callers can pass name edits as a plain function.
 */
package vet.inpulse.app.root.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import vet.inpulse.app.root.viewModels.OrgBillingInfosViewModel

private class UpdateBillingNameRef(receiver: Any?) :
    FunctionReferenceImpl(
        1, receiver, OrgBillingInfosViewModel::class.java,
        "updateBillingName", "updateBillingName(Ljava/lang/String;)V", 0
    ), Function1<String, Unit> {
    /**
     * Forwards the text unchanged after casting the stored receiver.
     */
    override fun invoke(p1: String) = (receiver as OrgBillingInfosViewModel).updateBillingName(p1)
}

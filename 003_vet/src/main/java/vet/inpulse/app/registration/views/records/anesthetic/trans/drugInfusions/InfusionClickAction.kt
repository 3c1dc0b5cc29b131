/*
 * Binds one infusion to a click callback as a no-argument function that passes that infusion on
 * each call.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import vet.inpulse.core.models.model.DrugInfusionElement

internal class InfusionClickAction(
    private val onInfusionItemClicked: (DrugInfusionElement) -> Unit,
    private val infusion: DrugInfusionElement,
) : () -> Unit {
    override fun invoke() {
        onInfusionItemClicked(infusion)
    }
}

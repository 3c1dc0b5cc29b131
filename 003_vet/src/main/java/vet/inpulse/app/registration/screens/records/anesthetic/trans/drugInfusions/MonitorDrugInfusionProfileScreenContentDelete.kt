/*
 * Wraps the view model's delete call in a no-argument function object, so invoking it runs one
 * delete.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileViewModel

/**
 * @suppress
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
private class MonitorDrugInfusionProfileScreenContentDelete(
    private val viewModel: MonitorDrugInfusionProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        // Each invocation forwards straight to the view model with no checks of its own.
        viewModel.delete()
    }
}

/*
 * Adapts the screen's shared back-press handler into a no-argument function by capturing the
 * navigator, the change flag and the discard-dialog state it needs.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator

/**
 * @suppress
 */
private class MonitorDrugInfusionProfileScreenContentOnBackPressed2(
    private val navigator: Navigator,
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Passes the State holders themselves, so the handler sees their values at each press rather
     * than values fixed at construction.
     */
    override fun invoke() =
        MonitorDrugInfusionProfileScreen.contentOnBackPressed(
            navigator = navigator,
            hasChanges = hasChanges,
            confirmDiscardChangesDialog = confirmDiscardChangesDialog,
        )
}

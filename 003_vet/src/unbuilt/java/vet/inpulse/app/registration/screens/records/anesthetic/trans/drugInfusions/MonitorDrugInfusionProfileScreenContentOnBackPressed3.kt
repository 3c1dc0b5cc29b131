/*
 * Holds the navigator, change flag and discard-dialog state so the screen's back-press handler can
 * be called as a plain no-argument function.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator

/**
 * @suppress
 */
private class MonitorDrugInfusionProfileScreenContentOnBackPressed3(
    private val navigator: Navigator,
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The holders are handed over unread, so each press works with whatever hasChanges and the
     * dialog flag hold at that moment.
     */
    override fun invoke() =
        MonitorDrugInfusionProfileScreen.contentOnBackPressed(
            navigator = navigator,
            hasChanges = hasChanges,
            confirmDiscardChangesDialog = confirmDiscardChangesDialog,
        )
}

/*
 * Wraps one click handler as a function object that holds a selection flag, a correction type and
 * a shared selection state, and forwards all three to onItemClicked.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.runtime.MutableState
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType

internal class ItemClickAction1(
    private val selected: Boolean,
    private val type: ElectrodeInversionCorrectionType,
    private val selectedCorrection: MutableState<ElectrodeInversionCorrectionType>,
) : () -> Unit {
    /**
     * Each call passes the values captured at construction.
     */
    override fun invoke() = onItemClicked(selected, type, selectedCorrection)
}

/*
 * A function object for clicks that holds a flag, a type and a shared selection state, and hands
 * them to onItemClicked.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.runtime.MutableState
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType

internal class ItemClickAction2(
    private val selected: Boolean,
    private val type: ElectrodeInversionCorrectionType,
    private val selectedCorrection: MutableState<ElectrodeInversionCorrectionType>,
) : () -> Unit {
    /**
     * The selected flag is fixed when the object is built and is not read again on a click.
     */
    override fun invoke() = onItemClicked(selected, type, selectedCorrection)
}

/*
 * Holds a switch's checked value, change callback and enabled flag, and renders them as a Material
 * 3 Switch inside a RowOrColumnScope, padded by the caller's PaddingValues.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.views.RowOrColumnScope

private data class FilterConfigSwitch(
    private val active: Boolean,
    private val onCheckedChange: (Boolean) -> Unit,
    private val enabled: Boolean,
) {

    /**
     * The switch keeps no state of its own and shows active, so a toggle only appears once the
     * caller updates active from onCheckedChange.
     */
    @Composable
    fun RowOrColumnScope.FilterConfigSwitch(paddingValues: PaddingValues) =
        Switch(
            checked = active,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.padding(paddingValues),
            enabled = enabled,
        )
}

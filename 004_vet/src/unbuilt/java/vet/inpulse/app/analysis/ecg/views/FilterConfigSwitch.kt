/*
 * Holds a switch's checked state, change callback and enabled flag from construction, then draws a
 * Material 3 Switch with them when invoked with layout padding.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.views.RowOrColumnScope

class FilterConfigSwitch(
    private val active: Boolean,
    private val onCheckedChange: (Boolean) -> Unit,
    private val enabled: Boolean
) {
    @Composable
    operator fun invoke(scope: RowOrColumnScope, paddingValues: PaddingValues) {
        // The switch shows only the stored active value, so a toggle just calls onCheckedChange;
        // the change appears only once the caller builds a new instance with the updated state.
        Switch(
            checked = active,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            modifier = Modifier.padding(paddingValues)
        )
    }
}

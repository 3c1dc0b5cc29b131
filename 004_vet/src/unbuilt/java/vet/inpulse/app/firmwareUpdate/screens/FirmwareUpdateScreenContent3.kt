/*
 * Shows, in a row, an icon button wrapped in a tooltip for the IO operator held in the given
 * Compose state, naming it in the tooltip.
 */
package vet.inpulse.app.firmwareUpdate.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import vet.inpulse.app.shared.utils.getDisplayName
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.miroza.core.io.IOOperator

internal class FirmwareUpdateScreenContent3(
    private val deviceIOOperator: State<IOOperator.Interface?>,
) {
    @Composable
    fun RowScope.invoke() {
        // Emits nothing while the state holds null, and reading value here makes this composable
        // recompose when the state changes.
        val deviceIOOperator = deviceIOOperator.value ?: return

        InpTooltipView(
            tooltip = deviceIOOperator.getDisplayName()
        ) {
            IconButton(
                onClick = {}
            ) {
                iconContent(ioOperator = deviceIOOperator)
            }
        }
    }
}

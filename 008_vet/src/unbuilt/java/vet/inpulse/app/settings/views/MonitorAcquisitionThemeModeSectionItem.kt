/*
 * Draws the theme mode selector for monitor acquisition inside a row or column scope, feeding it
 * the mode and change callback held since construction.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.views.RowOrColumnScope

internal class MonitorAcquisitionThemeModeSectionItem(
    private val monitorAcquisitionThemeMode: ThemeMode,
    private val onMonitorAcquisitionThemeModeChanged: (ThemeMode) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: RowOrColumnScope,
        paddingValues: PaddingValues,
    ) {
        // Running the selector with the scope as receiver ties it to whatever RowOrColumnScope the
        // enclosing section passes in.
        with(scope) {
            ThemeModeSelectorView(
                monitorAcquisitionThemeMode,
                onMonitorAcquisitionThemeModeChanged,
            )
        }
    }
}

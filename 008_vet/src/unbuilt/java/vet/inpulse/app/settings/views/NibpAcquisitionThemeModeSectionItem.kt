/*
 * Presents the NIBP acquisition theme mode as a settings section item, forwarding its stored mode
 * and change handler to ThemeModeSelectorView.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.views.RowOrColumnScope

internal class NibpAcquisitionThemeModeSectionItem(
    private val nibpAcquisitionThemeMode: ThemeMode,
    private val onNibpAcquisitionThemeModeChanged: (ThemeMode) -> Unit,
) {
    /**
     * Invoking the item composes the selector in the given scope, and each call uses the mode
     * captured when the item was created.
     */
    @Composable
    operator fun invoke(
        scope: RowOrColumnScope,
        paddingValues: PaddingValues,
    ) {
        with(scope) {
            ThemeModeSelectorView(
                nibpAcquisitionThemeMode,
                onNibpAcquisitionThemeModeChanged,
            )
        }
    }
}

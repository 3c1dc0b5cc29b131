/*
 * Wraps the main theme mode setting as a section item whose invoke draws ThemeModeSelectorView
 * with the current mode and the handler for changes.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.views.RowOrColumnScope

/**
 * Selections leave through onMainThemeModeChanged, and the shown mode changes only when a new item
 * is built.
 */
internal class MainThemeModeSectionItem(
    private val mainThemeMode: ThemeMode,
    private val onMainThemeModeChanged: (ThemeMode) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: RowOrColumnScope,
        paddingValues: PaddingValues,
    ) {
        with(scope) {
            ThemeModeSelectorView(
                mainThemeMode,
                onMainThemeModeChanged,
            )
        }
    }
}

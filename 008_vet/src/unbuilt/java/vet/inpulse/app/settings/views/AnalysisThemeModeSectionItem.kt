/*
 * Renders the selector for the analysis screen's theme mode, passing the stored mode and its
 * change callback to ThemeModeSelectorView within the given row or column scope.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.views.RowOrColumnScope

/**
 * Both values are fixed at construction, so showing a different mode needs a new instance.
 */
internal class AnalysisThemeModeSectionItem(
    private val analysisThemeMode: ThemeMode,
    private val onAnalysisThemeModeChanged: (ThemeMode) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: RowOrColumnScope,
        paddingValues: PaddingValues,
    ) {
        with(scope) {
            ThemeModeSelectorView(
                analysisThemeMode,
                onAnalysisThemeModeChanged,
            )
        }
    }
}

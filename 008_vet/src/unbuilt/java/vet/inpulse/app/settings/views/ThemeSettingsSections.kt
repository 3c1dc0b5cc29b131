/*
 * Builds a settings area of five rows, in a fixed order, placed inside a column. Each row pairs a
 * localized heading with the theme options for one screen group. The class holds each group's
 * current ThemeMode and a callback, and keeps no mutable state of its own. A new selection goes
 * back to the caller only through the callback; this class does not update the modes it holds.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.anesthetic_monitoring
import zalnenex.app.generated.resources.ecg_acquisition
import zalnenex.app.generated.resources.ecg_analysis
import zalnenex.app.generated.resources.main
import zalnenex.app.generated.resources.nibp_acquisition
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.toAnnotatedString

// Content of the theme settings section: one theme selector per screen group.
private class ThemeSettingsSections(
    private val useColumn: State<Boolean>,
    private val mainThemeMode: ThemeMode,
    private val onMainThemeModeChanged: (ThemeMode) -> Unit,
    private val ecgAcquisitionThemeMode: ThemeMode,
    private val onEcgAcquisitionThemeModeChanged: (ThemeMode) -> Unit,
    private val nibpAcquisitionThemeMode: ThemeMode,
    private val onNibpAcquisitionThemeModeChanged: (ThemeMode) -> Unit,
    private val monitorAcquisitionThemeMode: ThemeMode,
    private val onMonitorAcquisitionThemeModeChanged: (ThemeMode) -> Unit,
    private val analysisThemeMode: ThemeMode,
    private val onAnalysisThemeModeChanged: (ThemeMode) -> Unit,
) {
    /**
     * Declared as an operator extension on ColumnScope, so the caller runs it from inside a
     * column's content lambda by calling the instance like a function.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Main group row. Reading useColumn.value here subscribes this composition to the State,
        // so changing it recomposes every row with the new layout flag.
        SettingsSectionItemView(
            title = stringResource(Res.string.main).toAnnotatedString(),
            settingsViews = {
                mainThemeOptions(
                    selected = mainThemeMode,
                    onSelected = onMainThemeModeChanged,
                )
            },
            useColumn = useColumn.value,
        )

        // Passes the ECG acquisition mode and its callback to the options builder for that group.
        SettingsSectionItemView(
            title = stringResource(Res.string.ecg_acquisition).toAnnotatedString(),
            settingsViews = {
                ecgAcquisitionThemeOptions(
                    selected = ecgAcquisitionThemeMode,
                    onSelected = onEcgAcquisitionThemeModeChanged,
                )
            },
            useColumn = useColumn.value,
        )

        // Same pattern for the NIBP acquisition group.
        SettingsSectionItemView(
            title = stringResource(Res.string.nibp_acquisition).toAnnotatedString(),
            settingsViews = {
                nibpAcquisitionThemeOptions(
                    selected = nibpAcquisitionThemeMode,
                    onSelected = onNibpAcquisitionThemeModeChanged,
                )
            },
            useColumn = useColumn.value,
        )

        // The anesthetic monitoring heading is paired with the monitorAcquisition mode and
        // callback.
        SettingsSectionItemView(
            title = stringResource(Res.string.anesthetic_monitoring).toAnnotatedString(),
            settingsViews = {
                monitorAcquisitionThemeOptions(
                    selected = monitorAcquisitionThemeMode,
                    onSelected = onMonitorAcquisitionThemeModeChanged,
                )
            },
            useColumn = useColumn.value,
        )

        // Last row: the ECG analysis heading, bound to analysisThemeMode and its callback.
        SettingsSectionItemView(
            title = stringResource(Res.string.ecg_analysis).toAnnotatedString(),
            settingsViews = {
                analysisThemeOptions(
                    selected = analysisThemeMode,
                    onSelected = onAnalysisThemeModeChanged,
                )
            },
            useColumn = useColumn.value,
        )
    }
}

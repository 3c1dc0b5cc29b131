/*
 * Renders the theme settings screen. It measures the available width, picks a column or row layout
 * from it, and passes five theme modes, each paired with its change callback, into a settings
 * section inside a lazy list. A private helper offers every ThemeMode as segmented buttons.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView

/**
 * Holds no theme state of its own: the caller supplies each current mode and receives changes only
 * through the matching callback.
 */
@Composable
fun ThemeSettingsView(
    modifier: Modifier,
    mainThemeMode: ThemeMode,
    ecgAcquisitionThemeMode: ThemeMode,
    nibpAcquisitionThemeMode: ThemeMode,
    monitorAcquisitionThemeMode: ThemeMode,
    analysisThemeMode: ThemeMode,
    onMainThemeModeChanged: (ThemeMode) -> Unit,
    onEcgAcquisitionThemeModeChanged: (ThemeMode) -> Unit,
    onNibpAcquisitionThemeModeChanged: (ThemeMode) -> Unit,
    onMonitorAcquisitionThemeModeChanged: (ThemeMode) -> Unit,
    onAnalysisThemeModeChanged: (ThemeMode) -> Unit,
) {
    
    // Starts at 0.dp, so useColumn is true until the measured width has been stored.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Use Column layout when view is narrower than 550.dp. Otherwise use row layout.
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 550.dp } }
    
    BoxWithConstraints(modifier) {
        // Stores the measured width. For example, 600.dp gives useColumn false (row layout), while
        // 400.dp gives true (column layout).
        viewWidth = this.maxWidth

        LazyColumn(
            Modifier.fillMaxSize()
        ) {
            
            SettingsSectionView {
                // Each mode is passed right after its callback's partner value, in the order main,
                // ECG, NIBP, monitor, analysis.
                themeSettingsSection(
                    useColumn = useColumn,
                    mainThemeMode,
                    onMainThemeModeChanged,
                    ecgAcquisitionThemeMode,
                    onEcgAcquisitionThemeModeChanged,
                    nibpAcquisitionThemeMode,
                    onNibpAcquisitionThemeModeChanged,
                    monitorAcquisitionThemeMode,
                    onMonitorAcquisitionThemeModeChanged,
                    analysisThemeMode,
                    onAnalysisThemeModeChanged,
                )
            }
        }
    }
}

@Composable
/**
 * ThemeModeSelectorView displays a single choice segmented buttons for selecting the theme mode.
 * @param selected The currently selected theme mode.
 * @param onSelectedChanged Callback invoked when the selected theme mode changes.
 */
private fun ThemeModeSelectorView(
    selected: ThemeMode,
    onSelectedChanged: (ThemeMode) -> Unit
) {
    // Lists every ThemeMode constant in declaration order, labelling each with its raw enum name.
    SettingsSingleChoiceSegmentedButtonsView(
        items = ThemeMode.entries,
        selected = selected,
        segmentedButtonItemContent = { themeMode -> Text(themeMode.name) },
        onSelectedChanged = onSelectedChanged
    )
}

/*
 * Renders a scrollable settings screen with one theme-mode selector for each app area: main, ECG
 * acquisition, NIBP acquisition, anesthetic monitoring and ECG analysis. The state is hoisted: the
 * current modes come in as parameters, and each user choice goes out through the matching
 * callback, so a selector only changes once the caller passes the new mode back. The measured
 * container width is kept in remembered state and decides whether each item is laid out as a row
 * or a column. Each segmented control is built by ThemeModeSelectorView.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.anesthetic_monitoring
import zalnenex.app.generated.resources.dark_theme
import zalnenex.app.generated.resources.ecg_acquisition
import zalnenex.app.generated.resources.ecg_analysis
import zalnenex.app.generated.resources.light_theme
import zalnenex.app.generated.resources.main
import zalnenex.app.generated.resources.nibp_acquisition
import zalnenex.app.generated.resources.system_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView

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
	onAnalysisThemeModeChanged: (ThemeMode) -> Unit
) {
	// Starts at 0.dp, so until BoxWithConstraints writes the real width, the first composition
	// counts as narrow and uses the column layout.
	val viewWidth = remember { mutableStateOf(0.dp) }
	// Narrow layouts stack each item's title above its selector
	val useColumn by remember(viewWidth.value) {
		// For example, a maxWidth of 600.dp gives false (row layout) and 400.dp gives true.
		// Because remember is keyed on the width, the derived state is rebuilt on every width
		// change.
		derivedStateOf { viewWidth.value < 550.dp }
	}

	BoxWithConstraints(modifier = modifier) {
		// This write happens during composition, and writing an equal Dp does not trigger another
		// recomposition because mutableStateOf compares values by equality by default.
		viewWidth.value = maxWidth
		LazyColumn(modifier = Modifier.fillMaxSize()) {
			SettingsSectionView {
				SettingsSectionItemView(
					title = stringResource(Res.string.main).toAnnotatedString(),
					useColumn = useColumn,
					content = {
						ThemeModeSelectorView(
							selected = mainThemeMode,
							onSelectedChanged = onMainThemeModeChanged
						)
					}
				)
				SettingsSectionItemView(
					title = stringResource(Res.string.ecg_acquisition).toAnnotatedString(),
					useColumn = useColumn,
					content = {
						ThemeModeSelectorView(
							selected = ecgAcquisitionThemeMode,
							onSelectedChanged = onEcgAcquisitionThemeModeChanged
						)
					}
				)
				SettingsSectionItemView(
					title = stringResource(Res.string.nibp_acquisition).toAnnotatedString(),
					useColumn = useColumn,
					content = {
						ThemeModeSelectorView(
							selected = nibpAcquisitionThemeMode,
							onSelectedChanged = onNibpAcquisitionThemeModeChanged
						)
					}
				)
				// The anesthetic monitoring item is wired to the monitorAcquisition mode and its
				// callback.
				SettingsSectionItemView(
					title = stringResource(Res.string.anesthetic_monitoring).toAnnotatedString(),
					useColumn = useColumn,
					content = {
						ThemeModeSelectorView(
							selected = monitorAcquisitionThemeMode,
							onSelectedChanged = onMonitorAcquisitionThemeModeChanged
						)
					}
				)
				// The ECG analysis item is wired to analysisThemeMode and
				// onAnalysisThemeModeChanged.
				SettingsSectionItemView(
					title = stringResource(Res.string.ecg_analysis).toAnnotatedString(),
					useColumn = useColumn,
					content = {
						ThemeModeSelectorView(
							selected = analysisThemeMode,
							onSelectedChanged = onAnalysisThemeModeChanged
						)
					}
				)
			}
		}
	}
}

/**
 * Offers every ThemeMode entry in declaration order. The label when is used as an expression, so
 * it must cover LIGHT, DARK and SYSTEM. Adding a new constant will not compile until it gets a
 * label here.
 */
@Composable
private fun ThemeModeSelectorView(
	selected: ThemeMode,
	onSelectedChanged: (ThemeMode) -> Unit
) {
	SettingsSingleChoiceSegmentedButtonsView(
		items = ThemeMode.entries,
		value = selected,
		getItemLabel = { themeMode ->
			when (themeMode) {
				ThemeMode.LIGHT -> stringResource(Res.string.light_theme)
				ThemeMode.DARK -> stringResource(Res.string.dark_theme)
				ThemeMode.SYSTEM -> stringResource(Res.string.system_text)
			}
		},
		onSelectedItemChanged = onSelectedChanged
	)
}

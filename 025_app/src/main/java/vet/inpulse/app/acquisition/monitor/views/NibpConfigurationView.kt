/*
 * Shows the current NIBP acquisition mode and lets the user change it, either inline or inside a
 * dialog. The view holds no mode of its own: each change is sent to onSaveChanges as a new
 * NibpMode, and the caller must pass the saved mode back in for the selection to move. The view
 * lays out its mode selector in one row or two depending on the available width. For the two
 * interval modes it adds an interval dropdown. The dialog wraps the same view under a title bar
 * whose close button calls onDismissRequest.
 */
package vet.inpulse.app.acquisition.monitor.views

import zalnenex.app.generated.resources.nibp_acquisition_mode
import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.Icons
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.fixed_mode_info_message
import zalnenex.app.generated.resources.fixed_text
import zalnenex.app.generated.resources.manual
import zalnenex.app.generated.resources.selected_nibp_mode
import zalnenex.app.generated.resources.sleep_mode_info_message
import zalnenex.app.generated.resources.sleep_text
import kotlin.time.Duration
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.nibp.views.components.NibpAutomaticModeDropdownView
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView

@Composable
fun NibpConfigurationView(
	modifier: Modifier = Modifier,
	mode: NibpMode,
	onSaveChanges: (NibpMode) -> Unit,
) {
	// Holds the last measured maxWidth, reassigned on every composition of BoxWithConstraints, so
	// it follows the current constraints.
	var totalWidth by remember {
		mutableStateOf(0.dp)
	}
	BoxWithConstraints {
		totalWidth = maxWidth

		Column(
			modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp),
		) {
			// At 480dp the label and buttons share one row, spaced apart. At 360dp the label sits
			// above the buttons. AnimatedContent animates the switch between the two layouts.
			AnimatedContent(totalWidth > 440.dp) { showSingleRow ->
				when (showSingleRow) {
					false -> {
						Column(
							verticalArrangement = Arrangement.spacedBy(8.dp),
						) {
							Text(stringResource(Res.string.selected_nibp_mode), style = MaterialTheme.typography.bodyLarge)
							// Tapping a segment passes that entry of NibpMode.entries straight to
							// onSaveChanges.
							SettingsSingleChoiceSegmentedButtonsView(
								items = NibpMode.entries,
								value = mode,
								getItemLabel = { getNibpModeInfoMessage(it) },
								onSelectedItemChanged = onSaveChanges,
							)
						}
					}

					true -> {
						Row(
							modifier = Modifier.fillMaxWidth(),
							verticalAlignment = Alignment.CenterVertically,
							horizontalArrangement = Arrangement.SpaceBetween,
						) {
							Text(stringResource(Res.string.selected_nibp_mode), style = MaterialTheme.typography.bodyLarge)
							SettingsSingleChoiceSegmentedButtonsView(
								items = NibpMode.entries,
								value = mode,
								getItemLabel = { getNibpModeInfoMessage(it) },
								onSelectedItemChanged = onSaveChanges,
							)
						}
					}
				}
			}

			// Only the two interval modes have an interval to edit. For any other mode the early
			// return leaves this content empty.
			AnimatedVisibility(mode != NibpMode.Manual) {
				val interval = when (mode) {
					is NibpMode.FixedInterval -> mode.interval
					is NibpMode.SleepInterval -> mode.interval
					else -> return@AnimatedVisibility
				}

				Row(
					modifier = Modifier
						.fillMaxWidth()
						.padding(vertical = 4.dp),
					verticalAlignment = Alignment.CenterVertically,
					horizontalArrangement = Arrangement.End,
				) {
					NibpAutomaticModeDropdownView(
						modifier = Modifier
							.border(1.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.large)
							.clip(MaterialTheme.shapes.large),
						isEnabled = mode != NibpMode.Manual,
						selectedIntervalTime = interval,
						onSelectIntervalTimeChanged = remember(mode, onSaveChanges) {
							{ duration: Duration ->
								when (mode) {
									is NibpMode.FixedInterval -> onSaveChanges(mode.copy(interval = duration))
									is NibpMode.SleepInterval -> onSaveChanges(mode.copy(interval = duration))
									else -> {
										// Won't happen
									}
								}
								// Makes Unit the lambda's final value, so it matches the
								// dropdown's callback type whatever the when yields.
								Unit
							}
						},
					)
				}
			}

			// Both explanations are always shown, one per line, whichever mode is selected.
			Text(
				stringResource(Res.string.fixed_mode_info_message) + "\n" + stringResource(Res.string.sleep_mode_info_message),
				modifier = Modifier.padding(vertical = 8.dp),
				style = MaterialTheme.typography.bodySmall,
			)
		}
	}
}

/**
 * Maps each mode type to the short label shown on its segmented button.
 */
@Composable
private fun getNibpModeInfoMessage(mode: NibpMode) = when (mode) {
	is NibpMode.Manual -> stringResource(Res.string.manual)
	is NibpMode.FixedInterval -> stringResource(Res.string.fixed_text)
	is NibpMode.SleepInterval -> stringResource(Res.string.sleep_text)
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun NibpConfigurationDialog(
	modifier: Modifier = Modifier,
	mode: NibpMode,
	onSaveChanges: (NibpMode) -> Unit,
	onDismissRequest: () -> Unit,
) {
	// Closing the dialog doesn't save anything. Mode changes have already gone out through
	// onSaveChanges as they were made.
	Dialog(onDismissRequest = onDismissRequest) {
		Surface(modifier, shape = MaterialTheme.shapes.medium) {
			Column(
				modifier = modifier,
			) {
				TopAppBar(
					title = { Text(stringResource(Res.string.nibp_acquisition_mode)) },
					navigationIcon = {
						IconButton(onClick = onDismissRequest) {
							Icon(Icons.Default.Close, contentDescription = null)
						}
					},
				)
				HorizontalDivider()
				// The same modifier is applied to the Surface, the Column and this view, so any
				// padding or size in it takes effect at each level.
				NibpConfigurationView(modifier, mode, onSaveChanges)
			}
		}
	}
}

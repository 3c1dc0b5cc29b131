/*
 * Lets the user pick which BeepSource drives the audio beeps, using a row of chips with an
 * explanatory line of text underneath. The selection lives in local remembered state seeded from
 * the beepSource parameter, and it drives both the chip checkmarks and the info text.
 * BoxWithConstraints measures the available width into dialogWidth. That width decides whether the
 * label sits beside the chips or above them. The two layouts repeat the same chip row, so any
 * change to one must be copied to the other.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.selected_beep_auto_audio_info
import zalnenex.app.generated.resources.selected_beep_ecg_audio_info
import zalnenex.app.generated.resources.selected_beep_ppg_audio_info
import zalnenex.app.generated.resources.source_of_audio_beeps
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.ElevatedFilterChipItemView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.core.acquisition.modules.BeepSource

@Composable
fun MonitorAudioConfigurationView(
    modifier: Modifier = Modifier,
    beepSource: BeepSource
) {
    // remember has no key, so this is seeded from beepSource only on first composition. If the
    // caller later passes a different beepSource, the shown selection does not reset.
    var selectedBeepSource: BeepSource by remember { mutableStateOf(beepSource) }
    var dialogWidth by remember { mutableStateOf(0.dp) }
    // This when must cover every BeepSource to compile as an expression. Adding an enum entry
    // therefore needs a new branch here, while the chip rows pick it up from entries without any
    // change.
    val selectedBeepTextInfo: String = when (selectedBeepSource) {
        BeepSource.ECG -> stringResource(Res.string.selected_beep_ecg_audio_info)
        BeepSource.PPG -> stringResource(Res.string.selected_beep_ppg_audio_info)
        BeepSource.AUTO -> stringResource(Res.string.selected_beep_auto_audio_info)
    }

    BoxWithConstraints {
        // This writes the measured width into state during composition, and both visibility checks
        // below read it. For example, a maxWidth of 600.dp selects the wide row, while 400.dp
        // selects the stacked column.
        dialogWidth = maxWidth

        // The end padding reserves space equal to the current scrollbar style's thickness.
        Column(
            modifier = modifier.padding(end = inpLocalScrollbarStyle.current.thickness),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {

            // Wide layout: label and chips on one line
            AnimatedVisibility(
                visible = dialogWidth >= 580.dp
            ) {
                // Shown at 580.dp and above, and the narrow block's check is exactly the opposite.
                // Only one layout is wanted at a time, though the outgoing one may still be
                // animating out during a switch.
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(Res.string.source_of_audio_beeps),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // There is one chip per enum entry, labelled with the raw enum name (for
                        // example "ECG"). Tapping a chip only replaces selectedBeepSource, which
                        // recomposes the chip marks and the info text below.
                        BeepSource.entries.forEach {
                            // The Done icon appears only on the selected chip and carries no
                            // content description.
                            ElevatedFilterChipItemView(
                                selectedChip = it == selectedBeepSource,
                                chipName = it.name,
                                leadingIcon = {
                                    if (selectedBeepSource == it) Icon(
                                        imageVector = Icons.Default.Done,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp)
                                    )
                                },
                                onChipSelected = {
                                    selectedBeepSource = it
                                }
                            )
                        }
                    }
                }
            }

            // Narrow layout: label stacked above the chips
            AnimatedVisibility(
                visible = dialogWidth < 580.dp
            ) {
                // This stacked variant centres the label over the chips for widths under 580.dp.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(Res.string.source_of_audio_beeps),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // This must mirror the wide layout's chip loop, including the selection
                        // logic and the icon.
                        BeepSource.entries.forEach {
                            ElevatedFilterChipItemView(
                                selectedChip = it == selectedBeepSource,
                                chipName = it.name,
                                leadingIcon = {
                                    if (selectedBeepSource == it) Icon(
                                        imageVector = Icons.Default.Done,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp)
                                    )
                                },
                                onChipSelected = {
                                    selectedBeepSource = it
                                }
                            )
                        }
                    }
                }
            }

            // Shows the description that matches the current selection, so it changes as soon as a
            // different chip is tapped.
            Text(
                text = selectedBeepTextInfo,
                modifier = Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/*
 * Renders the bottom bar of the ECG acquisition screen: the lead-off status on the left, a
 * visible-leads selector in the middle, and gain and speed controls on the right. The public
 * composable takes all its data from the caller and reports changes only through callbacks; the
 * one state it keeps itself is a layout flag. When isIconsVisible is true, gain and speed appear
 * as bordered dropdowns, placed in a row or a column depending on the measured width. When it is
 * false, they collapse to plain text and the lead-off view fades.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.views.VisibleLeadsSelectorView
import vet.inpulse.app.theme.acquisitionButtonsColor
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Shows whatever visibleLeads, ecgGain and ecgSpeed it is given, so the caller must feed the
 * callback results back into these parameters for a selection to appear on screen.
 */
@Composable
fun EcgAcquisitionBottomBarView(
    modifier: Modifier = Modifier,
    isIconsVisible: Boolean,
    ecgLeadOff: EcgLeadOff,
    ecgDataType: EcgDataType,
    visibleLeads: Set<EcgLead>,
    onSelectedLeadsChanged: (Set<EcgLead>) -> Unit,
    ecgGain: EcgGain,
    ecgSpeed: EcgSpeed,
    onEcgGainSelected: (EcgGain) -> Unit,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
) {
    // Fades to 0.4 instead of hiding, so the lead-off indicator stays readable while the other
    // controls are collapsed.
    val animatedAlpha by animateFloatAsState(if (isIconsVisible) 1f else 0.4f)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EcgLeadOffView(
            modifier = Modifier.alpha(animatedAlpha),
            state = ecgLeadOff,
            ecgDataType = ecgDataType,
        )

        // The selector leaves the layout entirely when hidden, and SpaceBetween then spreads the
        // two remaining children to the edges.
        AnimatedVisibility(visible = isIconsVisible) {
            VisibleLeadsSelectorView(
                ecgDataType = ecgDataType,
                modifier = Modifier.padding(horizontal = 8.dp),
                selectedEcgLeads = visibleLeads,
                onSelectedLeadsChanged = onSelectedLeadsChanged,
            )
        }

        // Both branches below read and write this flag. Saveable state keeps the chosen layout
        // across recreation, and the starting value true means the row layout is tried first.
        var alignEcgGainAndEcgSpeedSelectorsHorizontally by rememberSaveable { mutableStateOf(true) }
        AnimatedContent(targetState = isIconsVisible) { iconsVisible ->
            if (iconsVisible) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    AnimatedVisibility(visible = alignEcgGainAndEcgSpeedSelectorsHorizontally) {
                        BoxWithConstraints {
                            // Sets the flag during composition from the width measured here. With
                            // maxWidth at 300.dp the flag becomes false, this branch hides and the
                            // column branch appears. Because the comparison is strict, exactly
                            // 350.dp also gives the column layout.
                            alignEcgGainAndEcgSpeedSelectorsHorizontally = maxWidth > 350.dp
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                EcgGainAndEcgSpeedSelectors(
                                    ecgGain = ecgGain,
                                    onEcgGainSelected = onEcgGainSelected,
                                    ecgSpeed = ecgSpeed,
                                    onEcgSpeedSelected = onEcgSpeedSelected,
                                )
                            }
                        }
                    }

                    AnimatedVisibility(visible = !alignEcgGainAndEcgSpeedSelectorsHorizontally) {
                        BoxWithConstraints {
                            // Repeats the width check inside the column branch, so that once more
                            // than 350.dp becomes available the flag returns to true and the row
                            // layout comes back.
                            alignEcgGainAndEcgSpeedSelectorsHorizontally = maxWidth > 350.dp
                            Column(
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.End,
                            ) {
                                EcgGainAndEcgSpeedSelectors(
                                    ecgGain = ecgGain,
                                    onEcgGainSelected = onEcgGainSelected,
                                    ecgSpeed = ecgSpeed,
                                    onEcgSpeedSelected = onEcgSpeedSelected,
                                )
                            }
                        }
                    }
                }
            } else {
                // Read-only summary shown while the controls are collapsed, using the same labels
                // the dropdowns display.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = ecgGain.fullDisplayText,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        text = ecgSpeed.fullDisplayText,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}

/**
 * Emits the two dropdowns with no container of its own, so the caller's Row or Column decides
 * whether they sit side by side or stacked.
 */
@Composable
private fun EcgGainAndEcgSpeedSelectors(
    ecgGain: EcgGain,
    onEcgGainSelected: (EcgGain) -> Unit,
    ecgSpeed: EcgSpeed,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
) {
    // The dropdown works only with display strings, so the chosen label is mapped back to an enum
    // entry by text. If two entries shared a label, the first would win, and a label matching no
    // entry fires no callback.
    GenericListDropdownMenu(
        modifier = Modifier.border(
            width = 1.dp,
            color = acquisitionButtonsColor,
            shape = MaterialTheme.shapes.medium
        ),
        contentColor = acquisitionButtonsColor,
        value = ecgGain.fullDisplayText,
        items = EcgGain.entries.map { it.fullDisplayText },
        onItemSelected = { selectedOption ->
            EcgGain.entries.firstOrNull { it.fullDisplayText == selectedOption }?.let { ecgGain ->
                onEcgGainSelected(ecgGain)
            }
        }
    )
    // Uses the same string round-trip as the gain menu, applied to EcgSpeed entries.
    GenericListDropdownMenu(
        modifier = Modifier.border(
            width = 1.dp,
            color = acquisitionButtonsColor,
            shape = MaterialTheme.shapes.medium
        ),
        contentColor = acquisitionButtonsColor,
        value = ecgSpeed.fullDisplayText,
        items = EcgSpeed.entries.map { it.fullDisplayText },
        onItemSelected = { selectedOption ->
            EcgSpeed.entries.firstOrNull { it.fullDisplayText == selectedOption }?.let { ecgSpeed ->
                onEcgSpeedSelected(ecgSpeed)
            }
        }
    )
}

/**
 * Design-time preview with no-op callbacks, no lead-off entries and no visible leads, so only the
 * layout and the dropdowns can be inspected.
 */
@Preview
@Composable
fun EcgAcquisitionBottomBarViewPreview() {
    MaterialTheme {
        // The arguments after ecgDataType are positional and rely on the declared parameter order:
        // visibleLeads, the leads callback, gain, speed, then the gain and speed callbacks.
        EcgAcquisitionBottomBarView(
            modifier = Modifier.fillMaxHeight(),
            isIconsVisible = true,
            ecgLeadOff = EcgLeadOff(*emptyArray()),
            ecgDataType = EcgDataType.BIPOLARS_WITH_1_PRECORDIAL,
            emptySet(),
            remember { { _ -> } },
            EcgGain.GAIN_10,
            EcgSpeed.SPEED_10,
            remember { { _ -> } },
            remember { { _ -> } },
        )
    }
}

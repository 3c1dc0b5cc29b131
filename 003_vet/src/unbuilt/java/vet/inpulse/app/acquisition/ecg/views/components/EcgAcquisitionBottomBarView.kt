/*
 * Draws the ECG acquisition bottom bar as one row: a lead-off indicator, a visible-leads selector,
 * and dropdowns for gain and speed. The `isIconsVisible` flag dims the lead-off indicator and
 * animates the other controls in and out. A saved layout flag chooses whether the gain and speed
 * dropdowns sit side by side or stacked. The branch on screen updates that flag from its own
 * width. Choices made in the dropdowns go back to the caller through the callbacks; the bar keeps
 * no gain, speed or lead state of its own.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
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
    onEcgSpeedSelected: (EcgSpeed) -> Unit
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lead-off view stays on screen and is dimmed while the icons are hidden.
        val alpha: Float by animateFloatAsState(
            targetValue = if (isIconsVisible) 1f else 0.4f,
        )

        // The lead-off indicator is composed whatever `isIconsVisible` is, so it always shows the
        // current `ecgLeadOff`; only its opacity changes.
        EcgLeadOffView(
            modifier = Modifier.alpha(alpha),
            ecgDataType = ecgDataType,
            leadOff = ecgLeadOff
        )

        // When `isIconsVisible` is false, the selector animates out and `onSelectedLeadsChanged`
        // can no longer be triggered from here.
        AnimatedVisibility(isIconsVisible) {
            VisibleLeadsSelectorView(
                modifier = Modifier.padding(horizontal = 8.dp),
                ecgDataType = ecgDataType,
                visibleLeads = visibleLeads,
                onSelectedLeadsChanged = onSelectedLeadsChanged,
            )
        }

        // This starts as true, so the first composition tries the horizontal layout.
        // `rememberSaveable` keeps the last measured choice when the screen is recreated.
        var alignEcgGainAndEcgSpeedSelectorsHorizontally by rememberSaveable {
            mutableStateOf(true)
        }
        AnimatedVisibility(isIconsVisible) {
            // The row branch and the column branch below depend on opposite values of the flag, so
            // only one of them is shown once the animations settle.
            AnimatedVisibility(alignEcgGainAndEcgSpeedSelectorsHorizontally) {
                BoxWithConstraints {
                    // The flag is reassigned during composition from this branch's own
                    // constraints. For example, 400 dp gives true and the row stays, while 300 dp
                    // gives false, which hides this row and shows the column.
                    alignEcgGainAndEcgSpeedSelectorsHorizontally = maxWidth > 350.dp
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        getEcgGainAndEcgSpeedSelectors(
                            ecgGain = ecgGain,
                            onEcgGainSelected = onEcgGainSelected,
                            ecgSpeed = ecgSpeed,
                            onEcgSpeedSelected = onEcgSpeedSelected
                        )
                    }
                }
            }
            AnimatedVisibility(!alignEcgGainAndEcgSpeedSelectorsHorizontally) {
                BoxWithConstraints {
                    // The stacked branch runs the same check. If its available width grows past
                    // 350 dp, the flag switches back to the side-by-side row.
                    alignEcgGainAndEcgSpeedSelectorsHorizontally = maxWidth > 350.dp
                    // `Alignment.End` right-aligns the narrower of the two stacked dropdowns.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.End
                    ) {
                        getEcgGainAndEcgSpeedSelectors(
                            ecgGain = ecgGain,
                            onEcgGainSelected = onEcgGainSelected,
                            ecgSpeed = ecgSpeed,
                            onEcgSpeedSelected = onEcgSpeedSelected
                        )
                    }
                }
            }
        }
    }
}

@Preview
@Composable
fun EcgAcquisitionBottomBarViewPreview() {
    // The preview wraps the bar in `MaterialTheme` so `MaterialTheme.shapes` resolves for the
    // dropdown borders, and it passes no-op callbacks.
    MaterialTheme {
        EcgAcquisitionBottomBarView(
            ecgLeadOff = EcgConstants.LEAD_ON,
            ecgDataType = EcgDataType.ThreeChannels,
            ecgGain = EcgGain.Gain2_5,
            onEcgGainSelected = {},
            ecgSpeed = EcgSpeed.Speed25,
            onEcgSpeedSelected = {},
            visibleLeads = setOf(),
            onSelectedLeadsChanged = {},
            isIconsVisible = true
        )
    }
}

/**
 * This emits the two dropdowns straight into the caller's scope, so whether they line up or stack
 * depends on the enclosing Row or Column.
 */
@Composable
private fun getEcgGainAndEcgSpeedSelectors(
    ecgGain: EcgGain,
    onEcgGainSelected: (EcgGain) -> Unit,
    ecgSpeed: EcgSpeed,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
) {
    // The menu lists the display text of every `EcgGain` entry. A selection is mapped back to the
    // first entry whose text matches. If no entry matches, `onEcgGainSelected` is not called.
    GenericListDropdownMenu(
        buttonModifier = Modifier
            .border(
                width = 1.dp,
                color = acquisitionButtonsColor,
                shape = MaterialTheme.shapes.medium
            ),
        color = acquisitionButtonsColor,
        text = ecgGain.fullDisplayText,
        items = EcgGain.entries.map(EcgGain::fullDisplayText),
        onItemSelected = {
            EcgGain.entries.firstOrNull { ecgGain -> ecgGain.fullDisplayText == it }
                ?.apply(onEcgGainSelected)
        }
    )

    // The speed dropdown follows the gain pattern: texts come from `EcgSpeed.entries`, and the
    // first matching entry is passed to `onEcgSpeedSelected`.
    GenericListDropdownMenu(
        buttonModifier = Modifier
            .border(
                width = 1.dp,
                color = acquisitionButtonsColor,
                shape = MaterialTheme.shapes.medium
            ),
        color = acquisitionButtonsColor,
        text = ecgSpeed.fullDisplayText,
        items = EcgSpeed.entries.map(EcgSpeed::fullDisplayText),
        onItemSelected = {
            EcgSpeed.entries.firstOrNull { ecgSpeed -> ecgSpeed.fullDisplayText == it }
                ?.apply(onEcgSpeedSelected)
        }
    )
}

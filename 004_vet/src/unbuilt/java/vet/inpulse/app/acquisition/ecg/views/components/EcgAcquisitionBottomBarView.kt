/*
 * Builds the bottom bar of the ECG acquisition screen as one row holding a lead-off indicator, a
 * visible-lead selector, and gain and speed dropdowns. The caller owns the gain, speed and
 * visible-lead values and learns of changes only through the callbacks. The one value the bar
 * keeps for itself is whether the gain and speed selectors sit side by side or stacked.
 * `isIconsVisible` dims the lead-off indicator and hides the lead selector and dropdowns.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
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
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lead-off indicator is faded, not removed: it animates to 40% opacity when
        // `isIconsVisible` is false and back to full opacity when it is true.
        val animatedAlpha by animateFloatAsState(if (isIconsVisible) 1F else 0.4F)
        EcgLeadOffView(
            modifier = Modifier.alpha(animatedAlpha),
            ecgLeadOff = ecgLeadOff,
            ecgDataType = ecgDataType,
        )

        AnimatedVisibility(isIconsVisible) {
            VisibleLeadsSelectorView(
                modifier = Modifier.padding(horizontal = 8.dp),
                ecgDataType = ecgDataType,
                selectedLeads = visibleLeads,
                onSelectedLeadsChanged = onSelectedLeadsChanged,
            )
        }

        // This local composable reads the current gain, speed and callbacks from the enclosing
        // scope, so both layouts below show the same values. It is emitted in whichever layout
        // branch is shown.
        @Composable
        fun getEcgGainAndEcgSpeedSelectors() {
            val gainBorderModifier = Modifier.border(
                width = 1.dp,
                color = acquisitionButtonsColor,
                shape = MaterialTheme.shapes.medium,
            )

            // The dropdown deals only in display strings, so the chosen text is mapped back to an
            // enum by `find`. If two entries shared a text, the first would win; if none matches,
            // the callback is not called. `remember` keyed on the callback rebuilds the lambda
            // only when the caller passes a new callback.
            GenericListDropdownMenu(
                modifier = gainBorderModifier,
                contentColor = acquisitionButtonsColor,
                selectedItem = ecgGain.fullDisplayText,
                items = EcgGain.entries.map { it.fullDisplayText },
                onItemSelected = remember(onEcgGainSelected) {
                    { selected ->
                        EcgGain.entries.find { it.fullDisplayText == selected }?.let { gain ->
                            onEcgGainSelected(gain)
                        }
                    }
                },
            )

            // Mirrors the gain selector, mapping speed display strings back to `EcgSpeed` entries
            // the same way.
            val speedBorderModifier = Modifier.border(
                width = 1.dp,
                color = acquisitionButtonsColor,
                shape = MaterialTheme.shapes.medium,
            )

            GenericListDropdownMenu(
                modifier = speedBorderModifier,
                contentColor = acquisitionButtonsColor,
                selectedItem = ecgSpeed.fullDisplayText,
                items = EcgSpeed.entries.map { it.fullDisplayText },
                onItemSelected = remember(onEcgSpeedSelected) {
                    { selected ->
                        EcgSpeed.entries.find { it.fullDisplayText == selected }?.let { speed ->
                            onEcgSpeedSelected(speed)
                        }
                    }
                },
            )
        }

        // The flag starts as side by side. `rememberSaveable` keeps the chosen layout across
        // configuration changes such as rotation.
        var alignEcgGainAndEcgSpeedSelectorsHorizontally by rememberSaveable { mutableStateOf(true) }

        // The outer visibility hides both layouts at once. The layout flag is untouched while
        // hidden, so the last layout returns when the icons reappear.
        AnimatedVisibility(isIconsVisible) {
            // Tapping the selectors switches between the side-by-side and the stacked layout
            AnimatedVisibility(alignEcgGainAndEcgSpeedSelectorsHorizontally) {
                // The inner blocks use opposite conditions, so only one layout is targeted as
                // visible. A tap on the row clears the flag, which hands over to the column.
                Row(
                    modifier = Modifier.clickable { alignEcgGainAndEcgSpeedSelectorsHorizontally = false },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    getEcgGainAndEcgSpeedSelectors()
                }
            }

            // A tap on the column sets the flag again, returning to the side-by-side row.
            AnimatedVisibility(!alignEcgGainAndEcgSpeedSelectorsHorizontally) {
                Column(
                    modifier = Modifier.clickable { alignEcgGainAndEcgSpeedSelectorsHorizontally = true },
                ) {
                    getEcgGainAndEcgSpeedSelectors()
                }
            }
        }
    }
}

@Preview
@Composable
fun EcgAcquisitionBottomBarViewPreview() {
    MaterialTheme {
    }
}

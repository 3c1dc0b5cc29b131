package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * These accessors only read or write the given state holder's value. They hold no state of their
 * own.
 */
private fun readCompactMode(
    compactMode: MutableState<Boolean>,
) = compactMode.value

private fun writeCompactMode(
    compactMode: MutableState<Boolean>,
    value: Boolean,
) {
    compactMode.value = value
}

private fun readItemsModifier(itemsModifier: State<Modifier>) =
    itemsModifier.value

private fun readLeadsSelectorHeightPx(
    leadsSelectorHeightPx: MutableState<Int>,
) = leadsSelectorHeightPx.value

private fun writeLeadsSelectorHeightPx(
    leadsSelectorHeightPx: MutableState<Int>,
    height: Int,
) {
    leadsSelectorHeightPx.value = height
}

// Card of the inferior menu; its layout switches between one row and two rows depending on compact mode
@Composable
private fun BoxWithConstraintsScope.ParallelInferiorMenuCard(
    modifier: Modifier,
    compactMode: MutableState<Boolean>,
    selectedTool: ParallelTool,
    onToolSelected: (ParallelTool) -> Unit,
    itemsModifier: State<Modifier>,
    ecgDataType: EcgDataType,
    showRPeaks: Boolean,
    ecgGain: EcgGain,
    onEcgGainSelected: (EcgGain) -> Unit,
    ecgSpeed: EcgSpeed,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    selectedLeads: Set<String>,
    onSelectedLeadsChanged: (Set<String>) -> Unit,
    leadsSelectorHeightPx: MutableState<Int>,
    density: Density,
    onShowRPeaksToggle: () -> Unit,
) = Card(
    modifier = modifier.onPlaced {
        // Width is measured in pixels, so the switch point depends on screen density. Flipping
        // compactMode recomposes the card into a different layout, which is placed again and
        // re-evaluates this check.
        compactMode.value = it.size.width < 1240
    },
    shape = RoundedCornerShape(
        topStart = 8.dp,
        topEnd = 8.dp,
        bottomEnd = 0.dp,
        bottomStart = 0.dp,
    )
) {
    // Both branches show the same controls with the same callbacks. A control added to one branch
    // must also be added to the other, or it vanishes when the width crosses the threshold.
    if (!compactMode.value) {
        // Max intrinsic height makes the row as tall as its tallest child, so bottom alignment
        // lines up items of different heights.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(intrinsicSize = IntrinsicSize.Max),
            verticalAlignment = Alignment.Bottom
        ) {
            ParallelAnalysisTools(
                modifier = itemsModifier.value,
                selectedTool = selectedTool,
                onToolSelected = onToolSelected
            )
            // The leads selector appears only when every lead is available. Otherwise a weighted
            // Spacer takes the same space, so the tools stay at the start and the controls stay at
            // the end of the row.
            if (ecgDataType == EcgDataType.All) {

                Box(
                    modifier = Modifier
                        .weight(weight = 1f)
                        .padding(all = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    ParallelLeadsSelector(
                        modifier = Modifier.height(height = 64.dp),
                        selectedLeads = selectedLeads,
                        onSelectedLeadsChanged = onSelectedLeadsChanged,
                        onHeight = { leadsSelectorHeightPx.value = it },
                        density = density
                    )
                }
            } else {
                Spacer(
                    modifier = Modifier.weight(weight = 1f)
                )
            }
            // The trailing group reuses the same item modifier as the tools, so both ends of the
            // row share the same sizing.
            Row(
                modifier = Modifier.then(other = itemsModifier.value),
                verticalAlignment = Alignment.CenterVertically
            ) {

                ParallelGainSelector(
                    value = ecgGain,
                    onValueChanged = {
                        onEcgGainSelected(it)
                    },
                )

                Spacer(modifier = Modifier.width(width = 4.dp))

                ParallelSpeedSelector(
                    value = ecgSpeed,
                    onValueChanged = {
                        onEcgSpeedSelected(it)
                    },
                )

                Spacer(modifier = Modifier.width(width = 4.dp))

                // This item is always shown as selected and ignores clicks. The Notch value is
                // fixed text with no state behind it.
                ParallelTextItem(
                    modifier = Modifier.width(width = 72.dp),
                    text = "50 Hz",
                    selected = true,
                    onClick = {},
                    overline = {
                        Text(text = "Notch")
                    }
                )

                Spacer(modifier = Modifier.width(width = 4.dp))

                ParallelTextItem(
                    modifier = Modifier.width(width = 72.dp),
                    text = "R-Peaks",
                    selected = showRPeaks,
                    onClick = onShowRPeaksToggle
                )
            }
        }
    } else {
        // In compact mode, the controls are split across two rows
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(space = 4.dp)
        ) {
            // The first compact row keeps the tools, the leads selector and the Notch and R-Peaks
            // items. Gain and speed move to the second row.
            Row(
                modifier = Modifier.fillMaxWidth().height(intrinsicSize = IntrinsicSize.Max),
                verticalAlignment = Alignment.Bottom
            ) {
                ParallelAnalysisTools(
                    modifier = itemsModifier.value,
                    selectedTool = selectedTool,
                    onToolSelected = onToolSelected
                )

                if (ecgDataType == EcgDataType.All) {
                    Box(
                        modifier = Modifier
                            .weight(weight = 1f)
                            .padding(all = 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // This is the same call as the wide layout. Its height callback writes the
                        // same shared state, so it stays consistent whichever mode is active.
                        ParallelLeadsSelector(
                            modifier = Modifier.height(height = 64.dp),
                            selectedLeads = selectedLeads,
                            onSelectedLeadsChanged = onSelectedLeadsChanged,
                            onHeight = { leadsSelectorHeightPx.value = it },
                            density = density
                        )
                    }
                } else {
                    Spacer(
                        modifier = Modifier.weight(weight = 1f)
                    )
                }

                Row(
                    modifier = Modifier.then(other = itemsModifier.value),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ParallelTextItem(
                        modifier = Modifier.width(width = 72.dp),
                        text = "50 Hz",
                        selected = true,
                        onClick = {},
                        overline = {
                            Text(text = "Notch")
                        }
                    )

                    Spacer(modifier = Modifier.width(width = 4.dp))

                    ParallelTextItem(
                        modifier = Modifier.width(width = 72.dp),
                        text = "R-Peaks",
                        selected = showRPeaks,
                        onClick = onShowRPeaksToggle
                    )
                }
            }

            // The item modifier is applied to the whole second row here, unlike the wide layout,
            // where it only wraps the trailing group.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(intrinsicSize = IntrinsicSize.Max)
                    .then(other = itemsModifier.value),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ParallelGainSelector(
                    value = ecgGain,
                    onValueChanged = {
                        onEcgGainSelected(it)
                    },
                )

                Spacer(modifier = Modifier.width(width = 4.dp))

                ParallelSpeedSelector(
                    value = ecgSpeed,
                    onValueChanged = {
                        onEcgSpeedSelected(it)
                    },
                )

                // The trailing weighted Spacer pushes gain and speed to the start of the row
                // instead of spreading them out.
                Spacer(modifier = Modifier.weight(weight = 1f))
            }
        }
    }
}

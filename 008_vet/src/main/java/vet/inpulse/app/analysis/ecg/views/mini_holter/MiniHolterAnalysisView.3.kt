package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.arrhythmia
import zalnenex.app.generated.resources.arrhythmia_ruler_mode
import zalnenex.app.generated.resources.screenshot
import zalnenex.app.generated.resources.screenshot_mode
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.vectorResource
import vet.inpulse.app.analysis.ecg.views.AnalysisBarButton
import vet.inpulse.app.analysis.ecg.views.shared.EcgGainSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgLeadSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Bottom bar for the mini holter analysis: two mode toggles on the left and the gain, speed and
 * lead selectors centred in the remaining width.
 */
@Composable
fun MiniHolterInferiorMenu(
    modifier: Modifier = Modifier,
    ecgGain: EcgGain,
    ecgSpeed: EcgSpeed,
    ecgLead: EcgLead,
    leadItems: Set<EcgLead>,
    screenShotModeEnabled: Boolean,
    arrhythmiaRulerModeEnabled: Boolean,
    onEcgGainSelected: (EcgGain) -> Unit,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    onEcgLeadSelected: (EcgLead) -> Unit,
    onCaptureScreenModeRequest: (Boolean) -> Unit,
    onArrhythmiaRulerModeRequest: (Boolean) -> Unit,
    ) {
    // Starts out non-compact and is updated from the card's placement, so the first frame lays out
    // at full height before a compact placement can shrink it.
    var compactMode by remember { mutableStateOf(false) }
    // Keyed on compactMode, so the item modifier is rebuilt only when the mode flips. Compact
    // items are a fixed 40dp square; full items are 65dp tall, matching the row's minimum height.
    val itemsModifier by remember(compactMode) {
        derivedStateOf { if (compactMode) Modifier.size(40.dp) else Modifier.height(65.dp) }
    }
    // Each placement writes compactMode from onPlacedCompact on the placed coordinates, which
    // recomposes the buttons whenever the result changes.
    Card(
        modifier = modifier
            .onPlaced { compactMode = it.onPlacedCompact() },
        shape = RoundedCornerShape(
            topStart = 8.dp,
            topEnd = 8.dp,
            bottomEnd = 0.dp,
            bottomStart = 0.dp
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .heightIn(min = 65.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Shown enabled only while ruler mode is on and screenshot mode is off, so at most
                // one of the two buttons appears enabled. The click sends the negation of the
                // current flag, and the lambda is remembered against that flag so it never sends a
                // stale value.
                AnalysisBarButton(
                    modifier = itemsModifier,
                    icon = { Icon(imageVector = vectorResource(Res.drawable.arrhythmia), contentDescription = null) },
                    title = stringResource(Res.string.arrhythmia),
                    subtitle = stringResource(Res.string.arrhythmia_ruler_mode),
                    enabled = arrhythmiaRulerModeEnabled && !screenShotModeEnabled,
                    compactMode = !compactMode,
                    onClick = remember(onArrhythmiaRulerModeRequest, arrhythmiaRulerModeEnabled) { { onArrhythmiaRulerModeRequest(!arrhythmiaRulerModeEnabled) } },
                )
                // Mirrors the arrhythmia button with the flags swapped. It is enabled only when
                // screenshot mode is on and ruler mode is off, and a click requests the opposite
                // of screenShotModeEnabled.
                AnalysisBarButton(
                    modifier = itemsModifier,
                    icon = { Icon(imageVector = vectorResource(Res.drawable.screenshot), contentDescription = null) },
                    title = stringResource(Res.string.screenshot),
                    subtitle = stringResource(Res.string.screenshot_mode),
                    enabled = screenShotModeEnabled && !arrhythmiaRulerModeEnabled,
                    compactMode = !compactMode,
                    onClick = remember(onCaptureScreenModeRequest, screenShotModeEnabled) { { onCaptureScreenModeRequest(!screenShotModeEnabled) } },
                )
            }
            // Weight takes all width left after the toggle buttons, so the selectors stay centred
            // in that space rather than in the whole bar.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    EcgGainSelectorView(
                        selectedGain = ecgGain,
                        onGainSelected = onEcgGainSelected
                    )
                    EcgSpeedSelectorView(
                        selectedSpeed = ecgSpeed,
                        onEcgSelected = onEcgSpeedSelected
                    )
                    // Only leads in leadItems are offered. The selected lead is passed as given,
                    // whether or not it is in that set.
                    EcgLeadSelectorView(
                        selectedEcgLead = ecgLead,
                        validLeads = leadItems,
                        onEcgLeadSelected = onEcgLeadSelected
                    )
                }
            }
        }
    }
}

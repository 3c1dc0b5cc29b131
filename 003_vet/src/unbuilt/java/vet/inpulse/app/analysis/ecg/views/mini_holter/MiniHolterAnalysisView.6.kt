/*
 * A private Compose toolbar card for the mini-holter analysis screen. It pairs two mode icons,
 * arrhythmia ruler and screenshot, with centered gain, speed and lead selectors. It keeps no state
 * of its own beyond hover tracking: every current value comes in as a parameter, and every choice
 * goes back out through the matching callback. The caller must feed the new value back in for the
 * icons and selectors to change.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.arrhythmia_ruler_mode
import zalnenex.app.generated.resources.screenshot_mode
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.views.shared.EcgGainSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgLeadSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

@Composable
private fun MiniHolterInferiorMenu(
    arrhythmiaRulerModeEnabled: Boolean,
    onArrhythmiaRulerModeRequest: (Boolean) -> Unit,
    screenShotModeEnabled: Boolean,
    onCaptureScreenModeRequest: (Boolean) -> Unit,
    ecgGain: EcgGain,
    onEcgGainSelected: (EcgGain) -> Unit,
    ecgSpeed: EcgSpeed,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    ecgLead: EcgLead,
    leadItems: Set<EcgLead>,
    onEcgLeadSelected: (EcgLead) -> Unit,
) {
    // This source is used only for hover tracking. It is handed to handOnHover, while the
    // clickable gets a separate source, so hover and press interactions are kept apart.
    val interactionSourceArrhythmiaRulerMode = remember { MutableInteractionSource() }
    val isArrhythmiaRulerModeHovered by interactionSourceArrhythmiaRulerMode.collectIsHoveredAsState()
    // The tint animates toward MediumPurple while the mode is on or the pointer is hovering, and
    // back to textIconColor otherwise. The mode flag wins: an enabled mode stays highlighted even
    // without hover.
    val hoverArrhythmiaRulerModeColor by animateColorAsState(
        if (arrhythmiaRulerModeEnabled ||
            isArrhythmiaRulerModeHovered
        ) MediumPurple else textIconColor
    )

    // This mirrors the arrhythmia ruler setup for the screenshot icon: a hover-only source and an
    // animated tint driven by screenShotModeEnabled or hover.
    val interactionSourceCaptureScreen = remember { MutableInteractionSource() }
    val isCaptureHovered by interactionSourceCaptureScreen.collectIsHoveredAsState()
    val hoverCaptureScreenColor by animateColorAsState(
        if (screenShotModeEnabled ||
            isCaptureHovered
        ) MediumPurple else textIconColor
    )

    Card {
        // SpaceBetween places the icon group at the start. The weighted Box after it then takes
        // all remaining width, and the whole row is at least 65dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .heightIn(min = 65.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Two 24dp icons with 16dp spacing make this group 64dp wide.
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InpTooltipView(
                    text = stringResource(Res.string.arrhythmia_ruler_mode),
                ) {
                    // Clicking only ever requests true. Once the mode is enabled the clickable is
                    // disabled, so this icon cannot turn the mode off; leaving the mode must
                    // happen through another path that calls the callback with false. Passing null
                    // as indication draws no press ripple, leaving the tint as the only feedback.
                    Icon(
                        imageVector = IcMiniHolterArrhythmiaRuler,
                        contentDescription = null,
                        modifier = Modifier
                            .handOnHover(interactionSourceArrhythmiaRulerMode)
                            .clip(CircleShape)
                            .clickable(
                                enabled = !arrhythmiaRulerModeEnabled,
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { onArrhythmiaRulerModeRequest(true) }
                            )
                            .size(24.dp),
                        tint = hoverArrhythmiaRulerModeColor
                    )
                }
                InpTooltipView(
                    text = stringResource(Res.string.screenshot_mode),
                ) {
                    // The screenshot icon follows the same rules: it is clickable only while
                    // screenShotModeEnabled is false, always requests true, and shows no ripple.
                    Icon(
                        imageVector = IcMiniHolterScreenCapture,
                        contentDescription = null,
                        modifier = Modifier
                            .handOnHover(interactionSourceCaptureScreen)
                            .clip(CircleShape)
                            .clickable(
                                enabled = !screenShotModeEnabled,
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { onCaptureScreenModeRequest(true) },
                            )
                            .size(24.dp),
                        tint = hoverCaptureScreenColor
                    )
                }
            }

            // Because of weight(1f), the selectors are centered in the width left after the icon
            // group, not across the full card.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center
            ) {

                // The three selectors sit 8dp apart. Each one receives the current value and
                // forwards the user's pick unchanged to the caller's callback.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    EcgGainSelectorView(
                        currentGain = ecgGain,
                        onGainSelected = onEcgGainSelected
                    )

                    EcgSpeedSelectorView(
                        currentSpeed = ecgSpeed,
                        onSpeedSelected = onEcgSpeedSelected,
                    )

                    // leadItems is passed straight through as the set of leads the selector can
                    // offer.
                    EcgLeadSelectorView(
                        currentLead = ecgLead,
                        leadsItems = leadItems,
                        onLeadSelected = onEcgLeadSelected
                    )
                }
            }
        }
    }
}

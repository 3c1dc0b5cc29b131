package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add_marker
import zalnenex.app.generated.resources.chart
import zalnenex.app.generated.resources.record
import zalnenex.app.generated.resources.syringe
import io.github.alexzhirkevich.compottie.Compottie
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.KnownSpecies

@Composable
fun RecordStateIconView(
    iconSize: Dp,
    buttonsColor: Color,
    recordingState: RecordingState,
    canRecord: Boolean,
    onRecordRequest: () -> Unit,
) {
    // The composition loads asynchronously from a file, so it is null until parsed; the Lottie
    // painter and progress then have nothing to draw until it arrives.
    val recordingLottieData by rememberLottieComposition {
        LottieCompositionSpec.File(name = RecordLottieAnimationFileName)
    }
    // Progress runs whenever recording is allowed, not only while recording, so the loop is
    // already in motion when the animated icon appears.
    val recordingLottieProgress = animateLottieCompositionAsState(
        composition = recordingLottieData,
        isPlaying = canRecord,
        iterations = Compottie.IterateForever
    )
    // When recording is not allowed, both taps and the animation stop, but the current icon stays
    // visible.
    IconButton(onClick = onRecordRequest, enabled = canRecord) {
        // While recording, the animated Lottie icon replaces the static record icon
        if (recordingState == RecordingState.RECORDING_FORWARD) {
            // The Lottie image takes no tint, so its colors come from the animation file rather
            // than buttonsColor.
            Image(
                modifier = Modifier.size(iconSize),
                painter = rememberLottiePainter(
                    composition = recordingLottieData,
                    progress = { recordingLottieProgress.value }
                ),
                contentDescription = null,
            )
        } else {
            Icon(
                modifier = Modifier.size(iconSize),
                painter = painterResource(Res.drawable.record),
                contentDescription = null,
                tint = buttonsColor
            )
        }
    }
}

@Composable
private fun MonitorTopLeftButtons(
    showExtraButtonsBar: Boolean,
    buttonsColor: Color,
    iconSize: Dp,
    recordingState: RecordingState,
    canRecord: Boolean,
    species: KnownSpecies,
    customSpeciesName: String,
    onOpenPatientInfoRequest: () -> Unit,
    onRecordRequest: () -> Unit,
    onEditDrugsInCourseRequest: () -> Unit,
    onEditEventsRequest: () -> Unit,
    onChartPreviewRequest: () -> Unit,
    extraIcons: @Composable RowScope.() -> Unit
) = Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
) {
    // Patient info and caller icons sit to the left of the record button and hide together with
    // the right-hand bar, so the record button stays visible when both bars collapse.
    AnimatedVisibility(
        modifier = Modifier.padding(start = PaddingNormal),
        visible = showExtraButtonsBar,
        enter = EnterAnimation,
        exit = ExitAnimation
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            PatientIconView(
                isRemote = false,
                species = species,
                customSpeciesName = customSpeciesName,
                buttonsColor = buttonsColor,
                stroke = IconStrokeTight,
                onClick = onOpenPatientInfoRequest,
            )
            // Caller icons appear only on a recognized tablet type; on other devices extraIcons is
            // never composed.
            AnimatedVisibility(
                visible = getTabletType() != TabletType.None,
                enter = EnterAnimation,
                exit = ExitAnimation
            ) {
                // Caller-provided icons laid out in a row
                Row(verticalAlignment = Alignment.CenterVertically) {
                    extraIcons()
                }
            }
            // This divider closes the left group so it separates it from the record button and
            // disappears together with that group.
            VerticalRule(color = buttonsColor.copy(alpha = AlphaLow))
        }
    }
    // The record button sits outside both animated groups, so showExtraButtonsBar never hides it.
    RecordStateIconView(
        iconSize = iconSize,
        buttonsColor = buttonsColor,
        recordingState = recordingState,
        canRecord = canRecord,
        onRecordRequest = onRecordRequest
    )
    AnimatedVisibility(
        visible = showExtraButtonsBar,
        enter = EnterAnimation,
        exit = ExitAnimation
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // This leading divider separates the record button from the right group and hides with
            // it.
            VerticalRule(color = buttonsColor.copy(alpha = AlphaLow))
            IconButton(onClick = onEditDrugsInCourseRequest) {
                Icon(
                    modifier = Modifier.size(iconSize),
                    painter = painterResource(Res.drawable.syringe),
                    contentDescription = null,
                    tint = buttonsColor
                )
            }
            VerticalRule(color = buttonsColor.copy(alpha = AlphaLow))
            IconButton(onClick = onEditEventsRequest) {
                Icon(
                    modifier = Modifier.size(iconSize),
                    painter = painterResource(Res.drawable.add_marker),
                    contentDescription = null,
                    tint = buttonsColor
                )
            }
            // No divider precedes the chart button, so the events and chart buttons read as one
            // pair.
            IconButton(onClick = onChartPreviewRequest) {
                Icon(
                    modifier = Modifier.size(iconSize),
                    painter = painterResource(Res.drawable.chart),
                    contentDescription = null,
                    tint = buttonsColor
                )
            }
        }
    }
}

/*
 * Shows the current blood pressure acquisition status as one centred row: a label chosen from the
 * given NibpState and, only while CONTROLLING, a looping Lottie icon before it and the pressure
 * reading after it. A single coroutine drives one shared 0..1 progress value per 2-second cycle.
 * That value both advances the Lottie frame and pulses the label's alpha, so the icon and the
 * fading text stay in step.
 */
package vet.inpulse.app.shared.nibp.views

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.mmhg_text
import zalnenex.app.generated.resources.nibp_acquisition_label_measuring
import zalnenex.app.generated.resources.nibp_calculating_result
import zalnenex.app.generated.resources.nibp_inflatingCuff

import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.lotties.MeasuringNibpLottieData
import vet.inpulse.core.acquisition.modules.NibpState

@Composable
fun NibpCurrentBloodPressureView(
    modifier: Modifier = Modifier,
    state: NibpState,
    bloodPressure: String,
    iconsSize: Dp = 24.dp,
    textStyle: TextStyle,
    color: Color,
) {
    val measuringLottieData by rememberLottieComposition {
        LottieCompositionSpec.JsonString(
            MeasuringNibpLottieData.json
        )
    }
    // Written by the animation below and read by the painter through a lambda, so each frame picks
    // up the latest value.
    var lottieProgress by remember {
        mutableStateOf(0f)
    }

    var alphaMeasuring by remember {
        mutableStateOf(0f)
    }

    // The constant key starts the effect once when the view enters composition, and later state
    // changes do not restart it.
    LaunchedEffect("animation") {
        // Lasts 2000 ms with linear easing; Restart makes the value jump from 1 back to 0 each
        // cycle instead of reversing.
        val animationSpec = infiniteRepeatable<Float>(
            animation = tween(2000, easing = LinearEasing), repeatMode = RepeatMode.Restart
        )
        animate(0f, 1f, animationSpec = animationSpec) { value, _ ->
            lottieProgress = value
            // Turns the sawtooth into a triangle: 0.25 gives 0.5, 0.5 gives 1, and 0.75 gives 0.5,
            // so the label fades in and out once per cycle.
            alphaMeasuring = if (value < 0.5f) // from 0 to 1
                value * 2
            else          // from 1 to 0
                2 - 2 * value
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (state == NibpState.CONTROLLING) {
            // The 1.75 scale draws the icon larger than its iconsSize layout box without changing
            // how much space the row gives it.
            Image(
                painter = rememberLottiePainter(
                    composition = measuringLottieData,
                    progress = { lottieProgress },
                ),
                contentDescription = null,
                modifier = Modifier
                    .size(iconsSize)
                    .scale(1.75f)
                    .graphicsLayer(alpha = 0.999999f)
                    .drawWithContent {
                        drawContent()
                    },
            )
        }
        // The pulsing alpha applies in every state, not only while measuring.
        Text(
            text = when (state) {
                NibpState.CALIBRATING -> stringResource(
                    Res.string.nibp_calculating_result
                )

                NibpState.INFLATING -> stringResource(
                    Res.string.nibp_inflatingCuff
                )

                NibpState.CONTROLLING -> stringResource(
                    Res.string.nibp_acquisition_label_measuring
                )

                // IDLE still emits a Text, only with empty content.
                NibpState.IDLE -> ""
            },
            modifier = Modifier
                .padding(horizontal = 4.dp)
                .alpha(alphaMeasuring),
            color = color,
            style = textStyle,
        )
        // The reading is not faded; it shows bloodPressure, a space, then the unit string
        // resource.
        if (state == NibpState.CONTROLLING) {
            Text(
                text = bloodPressure + " " + stringResource(Res.string.mmhg_text),
                color = color,
                style = textStyle,
            )
        }
    }
}

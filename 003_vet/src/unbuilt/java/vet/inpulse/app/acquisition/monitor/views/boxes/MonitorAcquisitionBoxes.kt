/*
 * Lays out the monitor's stacked vital-sign boxes (ECG, PPG, NIBP, temperature and, when enabled,
 * capno) inside one card. There are two variants: a full-size one sized by the window width class,
 * and a picture-in-picture one with fixed compact sizes and no user actions. Both read alert flags
 * from a single AcquisitionAlertState. The extension properties at the end turn each channel's
 * flags into a localized, newline-joined message, or into null when the channel's summary flag is
 * off, and pass it to the matching box. MonitorAcquisitionBox is the shared frame: a non-null
 * message or an apnea flag turns on a pulsing error background and warning icons drawn over the
 * box content.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CrisisAlert
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.apnea_detected
import zalnenex.app.generated.resources.capno_etcotwo_too_high
import zalnenex.app.generated.resources.capno_etcotwo_too_low
import zalnenex.app.generated.resources.capno_icotwo_too_high
import zalnenex.app.generated.resources.capno_icotwo_too_low
import zalnenex.app.generated.resources.capno_resp_rate_too_high
import zalnenex.app.generated.resources.capno_resp_rate_too_low
import zalnenex.app.generated.resources.ecg_frequency_too_high
import zalnenex.app.generated.resources.ecg_frequency_too_low
import zalnenex.app.generated.resources.ecg_peak_not_found
import zalnenex.app.generated.resources.nibp_diastolic_too_high
import zalnenex.app.generated.resources.nibp_diastolic_too_low
import zalnenex.app.generated.resources.nibp_systolic_too_high
import zalnenex.app.generated.resources.nibp_systolic_too_low
import zalnenex.app.generated.resources.ppg_pulse_not_found
import zalnenex.app.generated.resources.ppg_pulse_too_high
import zalnenex.app.generated.resources.ppg_pulse_too_low
import zalnenex.app.generated.resources.spo_two_too_high
import zalnenex.app.generated.resources.spo_two_too_low
import zalnenex.app.generated.resources.temperature_delta_too_high
import zalnenex.app.generated.resources.temperature_one_disconnected
import zalnenex.app.generated.resources.temperature_one_too_high
import zalnenex.app.generated.resources.temperature_one_too_low
import zalnenex.app.generated.resources.temperature_two_disconnected
import zalnenex.app.generated.resources.temperature_two_too_high
import zalnenex.app.generated.resources.temperature_two_too_low
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.acquisition.monitor.views.components.rememberAnimatedAlertColor
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.theme.AcquisitionColorsStyle
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState

/**
 * Full-size variant. The ECG, PPG and NIBP boxes receive a precomputed message, and their expand
 * requests are turned into onToggleViewMode calls with the matching *_EXPANDED mode. The
 * temperature box receives the whole alertState instead, and the capno box receives both a message
 * and the whole alertState. The PPG calibrate, capno calibrate and NIBP measure callbacks are
 * passed straight through to their boxes.
 */
@Composable
fun MonitorAcquisitionBoxesView(
    modifier: Modifier,
    ecgBoxState: EcgBoxState,
    ppgBoxState: PpgBoxState,
    nibpBoxState: NibpBoxState,
    temperatureBoxState: TemperatureBoxState,
    capnoBoxState: CapnoBoxState,
    emitApneaAlert: Boolean,
    alertState: AcquisitionAlertState,
    isCapnoVisible: Boolean,
    onCalibratePpgRequest: () -> Unit,
    onCalibrateCapnoRequest: () -> Unit,
    onMeasureButtonClicked: () -> Unit,
    onToggleViewMode: (MonitorChartsViewMode) -> Unit,
) {
    // currentOrThrow throws when no window size class has been provided, so this view must be
    // composed under a provider of LocalWindowSizeClass.
    val windowSizeClass = LocalWindowSizeClass.currentOrThrow
    // Only the Expanded width class gets the larger sizes: 24 dp icons, 8 dp padding and 12 sp
    // labels. Every other class gets 18 dp, 4 dp and 8 sp. Keying remember on windowSizeClass
    // rebuilds each derived value when that object changes.
    val iconsSize by remember(windowSizeClass) {
        derivedStateOf {
            if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded) 24.dp else 18.dp
        }
    }
    val boxPadding by remember(windowSizeClass) {
        derivedStateOf {
            if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded) 8.dp else 4.dp
        }
    }
    val labelsMaxSize by remember(windowSizeClass) {
        derivedStateOf {
            if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded) 12.sp else 8.sp
        }
    }

    // Theme locals are read once here and shared by every box below; isDarkTheme only picks the
    // capno colour.
    val acquisitionColors = AcquisitionColorsStyle.current
    val isDarkTheme = LocalIsDarkTheme.current

    // Only the start-side corners keep the medium rounding; the top-end and bottom-end corners are
    // set to zero.
    ElevatedCard(
        shape = MaterialTheme.shapes.medium.copy(
            topEnd = CornerSize(0.dp),
            bottomEnd = CornerSize(0.dp),
        ),
        modifier = modifier,
    ) {
        // share modifiers to make consistent in all boxes
        val boxModifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(boxPadding)

        // Inside the card, weight(1f) gives every box an equal share of the card's height. With
        // capno visible, each of the five boxes gets a fifth; otherwise each of the four gets a
        // quarter. The 1 dp divisors are laid out outside that weighted split.
        EcgBox(
            boxModifier,
            ecgBoxState,
            alertMessage = alertState.ecgMessages,
            textStyle = LocalTextStyle.current.copy(color = acquisitionColors.ecg),
            iconsSize = iconsSize,
            labelsMaxSize = labelsMaxSize,
            onShowModal = { onToggleViewMode(MonitorChartsViewMode.ECG_EXPANDED) },
        )
        // Divisors sit only between boxes, so no line is drawn after the last box.
        BoxDivisor()
        PpgBox(
            boxModifier,
            ppgBoxState,
            alertMessage = alertState.ppgMessages,
            textStyle = LocalTextStyle.current.copy(color = acquisitionColors.ppg),
            iconsSize = iconsSize,
            labelsMaxSize = labelsMaxSize,
            onCalibrateRequest = onCalibratePpgRequest,
            onShowModal = { onToggleViewMode(MonitorChartsViewMode.PPG_EXPANDED) },
        )
        BoxDivisor()
        NibpBox(
            boxModifier,
            nibpBoxState,
            alertMessage = alertState.nibpMessages,
            textStyle = LocalTextStyle.current.copy(color = acquisitionColors.nibp),
            iconsSize = iconsSize,
            labelsMaxSize = labelsMaxSize,
            onShowModal = { onToggleViewMode(MonitorChartsViewMode.NIBP_EXPANDED) },
            onMeasureButtonClicked = onMeasureButtonClicked,
        )
        BoxDivisor()
        // Unlike the boxes above, the temperature box gets no precomputed message, only the full
        // alertState.
        TempBox(
            boxModifier,
            temperatureBoxState,
            textStyle = LocalTextStyle.current.copy(color = acquisitionColors.temperature),
            iconsSize = iconsSize,
            labelsMaxSize = labelsMaxSize,
            alertState = alertState,
        )
        // The capno divisor is inside the same condition, so hiding capno leaves no trailing line
        // under the temperature box.
        if (isCapnoVisible) {
            BoxDivisor()
            // The capno text colour follows the theme: capnoMax in dark theme and capnoMin in
            // light theme. Apnea is passed twice, once as its own isApneaAlert flag and once
            // inside capnoMessages when apneaDetected is set.
            CapnoBox(
                boxModifier,
                capnoBoxState,
                alertMessage = alertState.capnoMessages,
                isApneaAlert = emitApneaAlert,
                textStyle = LocalTextStyle.current.copy(
                    color = if (isDarkTheme) {
                        acquisitionColors.capnoMax
                    } else {
                        acquisitionColors.capnoMin
                    },
                ),
                alertState = alertState,
                iconsSize = iconsSize,
                labelsMaxSize = labelsMaxSize,
                onCalibrateRequest = onCalibrateCapnoRequest,
            )
        }
    }
}

/**
 * Picture-in-picture variant. It does not read the window size class; sizes are fixed at the
 * non-expanded values of 18 dp icons and 4 dp padding. It passes no labels size and no callbacks,
 * so no calibrate, measure or expand action is wired to these boxes. The box order, divisors,
 * equal-weight layout and capno condition match the full-size view.
 */
@Composable
fun PiPMonitorAcquisitionBoxesView(
    modifier: Modifier,
    ecgBoxState: EcgBoxState,
    ppgBoxState: PpgBoxState,
    nibpBoxState: NibpBoxState,
    temperatureBoxState: TemperatureBoxState,
    capnoBoxState: CapnoBoxState,
    emitApneaAlert: Boolean,
    alertState: AcquisitionAlertState,
    isCapnoVisible: Boolean,
) {
    val iconsSize = 18.dp
    val boxPadding = 4.dp
    val acquisitionColors = AcquisitionColorsStyle.current
    val isDarkTheme = LocalIsDarkTheme.current

    ElevatedCard(
        shape = MaterialTheme.shapes.medium.copy(
            topEnd = CornerSize(0.dp),
            bottomEnd = CornerSize(0.dp),
        ),
        modifier = modifier,
    ) {
        // share modifiers to make consistent in all boxes
        val boxModifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(boxPadding)

        PiPEcgBox(
            boxModifier,
            ecgBoxState,
            alertMessage = alertState.ecgMessages,
            textStyle = LocalTextStyle.current.copy(color = acquisitionColors.ecg),
            iconsSize = iconsSize,
        )
        BoxDivisor()
        PiPPpgBox(
            boxModifier,
            ppgBoxState,
            alertMessage = alertState.ppgMessages,
            textStyle = LocalTextStyle.current.copy(color = acquisitionColors.ppg),
            iconsSize = iconsSize,
        )
        BoxDivisor()
        PiPNibpBox(
            boxModifier,
            nibpBoxState,
            alertMessage = alertState.nibpMessages,
            textStyle = LocalTextStyle.current.copy(color = acquisitionColors.nibp),
            iconsSize = iconsSize,
        )
        BoxDivisor()
        PiPTempBox(
            boxModifier,
            temperatureBoxState,
            textStyle = LocalTextStyle.current.copy(color = acquisitionColors.temperature),
            iconsSize = iconsSize,
            alertState = alertState,
        )
        if (isCapnoVisible) {
            BoxDivisor()
            PiPCapnoBox(
                boxModifier,
                capnoBoxState,
                alertMessage = alertState.capnoMessages,
                isApneaAlert = emitApneaAlert,
                textStyle = LocalTextStyle.current.copy(
                    color = if (isDarkTheme) {
                        acquisitionColors.capnoMax
                    } else {
                        acquisitionColors.capnoMin
                    },
                ),
                alertState = alertState,
                iconsSize = iconsSize,
            )
        }
    }
}

/**
 * Shared frame for one vital-sign box. The caller's content fills the box, and an alert icon row
 * plus an optional custom icon are stacked over it at the top-start corner. alertMessage controls
 * both the pulsing background and the warning icon. isApneaAlert adds a second icon and also turns
 * on the background, even when alertMessage is null.
 */
@Composable
fun MonitorAcquisitionBox(
    modifier: Modifier,
    alertMessage: String?,
    iconsSize: Dp,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    isApneaAlert: Boolean = false,
    customIcon: (@Composable () -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // This single colour, built from onSurface and errorContainer, is the tint for both the
    // warning icon and the apnea icon.
    val alertColor = rememberAnimatedAlertColor(
        MaterialTheme.colorScheme.onSurface,
        MaterialTheme.colorScheme.errorContainer,
    )
    // The background modifier is built only when an alert is showing; without one the box gets no
    // background.
    val boxModifier = if (alertMessage != null || isApneaAlert) {
        val infiniteTransition = rememberInfiniteTransition()
        // The colour moves between Transparent and errorContainer, with 777 ms passed as the
        // timing argument to createAnimatedColor.
        val color by infiniteTransition.createAnimatedColor(
            Color.Transparent,
            MaterialTheme.colorScheme.errorContainer,
            777.milliseconds,
        )
        Modifier
            .background(color)
    } else Modifier
    // The background comes before the caller's modifier, so it is drawn outside the caller's
    // padding and the pulsing colour fills the whole weighted area, padding included.
    Box(
        boxModifier.then(modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content row fills the box and is top-aligned. Rows added later in this Box are drawn
        // on top of it.
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = Alignment.Top,
        ) {
            content()
        }
        // Icon row spanning the box width. When both icons are shown they are 8 dp apart and
        // centred vertically against each other.
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The message may hold several alerts joined with newlines. The same text is passed to
            // InpTooltipView and used as the icon's content description.
            alertMessage?.let {
                InpTooltipView(text = it) {
                    Icon(
                        imageVector = Icons.Rounded.Warning,
                        contentDescription = it,
                        modifier = Modifier.size(iconsSize),
                        tint = alertColor,
                    )
                }
            }
            // The apnea icon does not depend on alertMessage, so a box can show the warning icon,
            // the apnea icon or both.
            if (isApneaAlert) {
                val text = stringResource(Res.string.apnea_detected)
                InpTooltipView(text = text) {
                    Icon(
                        imageVector = Icons.Default.CrisisAlert,
                        contentDescription = text,
                        modifier = Modifier.size(iconsSize),
                        tint = alertColor,
                    )
                }
            }
        }
        // The target state is only whether customIcon is present. Switching between null and
        // non-null starts a transition; swapping one non-null lambda for another keeps the target
        // true and does not.
        AnimatedContent(
            targetState = customIcon != null,
        ) { needOpenModal ->
            if (needOpenModal) {
                customIcon?.invoke()
            }
        }
    }
}

/**
 * A 1 dp full-width line in surfaceVariant, used to separate stacked boxes.
 */
@Composable
private fun BoxDivisor() {
    Spacer(
        Modifier
            .height(1.dp)
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant),
    )
}

/**
 * ECG yields at most one message, chosen by priority: peak not found first, then frequency too
 * low, then frequency too high. With anyIssuesWithEcg off, the result is null whatever the
 * individual flags say.
 */
private val AcquisitionAlertState.ecgMessages: String?
    @Composable
    get() {
        return if (anyIssuesWithEcg) {
            if (ecgPeakNotFound) {
                stringResource(Res.string.ecg_peak_not_found)
            } else if (ecgFrequencyTooLow) {
                stringResource(Res.string.ecg_frequency_too_low)
            } else if (ecgFrequencyTooHigh) {
                stringResource(Res.string.ecg_frequency_too_high)
            } else {
                null
            }
        } else {
            null
        }
    }

/**
 * Collects every capno flag that is set, rather than just the first. Two set flags, such as EtCO2
 * too high together with apnea, give two lines joined by a newline. The order of lines follows the
 * order of the checks below.
 */
private val AcquisitionAlertState.capnoMessages: String?
    @Composable
    get() {
        return when (anyIssuesWithCapno) {
            true -> buildList {
                if (capnoEtco2TooHigh) {
                    add(stringResource(Res.string.capno_etcotwo_too_high))
                }
                if (capnoEtco2TooLow) {
                    add(stringResource(Res.string.capno_etcotwo_too_low))
                }
                if (capnoIco2TooHigh) {
                    add(stringResource(Res.string.capno_icotwo_too_high))
                }
                if (capnoIco2TooLow) {
                    add(stringResource(Res.string.capno_icotwo_too_low))
                }
                if (capnoRespRateTooHigh) {
                    add(stringResource(Res.string.capno_resp_rate_too_high))
                }
                if (capnoRespRateTooLow) {
                    add(stringResource(Res.string.capno_resp_rate_too_low))
                }
                if (apneaDetected) {
                    add(stringResource(Res.string.apnea_detected))
                }
            }.joinToString(separator = "\n")
            false -> null
        }
    }

/**
 * A single PPG message covers both pulse and SpO2 problems. It is built when either summary flag
 * is set, and it lists pulse alerts before SpO2 alerts.
 */
private val AcquisitionAlertState.ppgMessages: String?
    @Composable
    get() {
        return if (anyIssuesWithPpg || anyIssuesWithSpo2) {
            buildList {
                if (ppgPulseNotFound) {
                    add(stringResource(Res.string.ppg_pulse_not_found))
                }
                if (ppgPulseTooLow) {
                    add(stringResource(Res.string.ppg_pulse_too_low))
                }
                if (ppgPulseTooHigh) {
                    add(stringResource(Res.string.ppg_pulse_too_high))
                }
                if (spo2TooLow) {
                    add(stringResource(Res.string.spo_two_too_low))
                }
                if (spo2TooHigh) {
                    add(stringResource(Res.string.spo_two_too_high))
                }
            }.joinToString(separator = "\n")
        } else {
            null
        }
    }

/**
 * Lists diastolic alerts before systolic alerts, joined by newlines. The result is null unless
 * anyIssuesWithNibp is set.
 */
private val AcquisitionAlertState.nibpMessages: String?
    @Composable
    get() {
        return if (anyIssuesWithNibp) {
            buildList {
                if (nibpDiastolicTooLow) {
                    add(stringResource(Res.string.nibp_diastolic_too_low))
                }
                if (nibpDiastolicTooHigh) {
                    add(stringResource(Res.string.nibp_diastolic_too_high))
                }
                if (nibpSystolicTooLow) {
                    add(stringResource(Res.string.nibp_systolic_too_low))
                }
                if (nibpSystolicTooHigh) {
                    add(stringResource(Res.string.nibp_systolic_too_high))
                }
            }.joinToString(separator = "\n")
        } else {
            null
        }
    }

/**
 * Unlike the other message properties, this one is public. It lists alerts for sensor 1, then
 * sensor 2, then the delta check between them. A disconnected sensor is listed before its range
 * alerts, and all lines are joined with newlines.
 */
val AcquisitionAlertState.temperatureMessages: String?
    @Composable
    get() {
        return if (anyIssuesWithTemperature) {
            buildList {
                if (temperature1Disconnected) {
                    add(stringResource(Res.string.temperature_one_disconnected))
                }
                if (temperature1TooLow) {
                    add(stringResource(Res.string.temperature_one_too_low))
                }
                if (temperature1TooHigh) {
                    add(stringResource(Res.string.temperature_one_too_high))
                }
                if (temperature2Disconnected) {
                    add(stringResource(Res.string.temperature_two_disconnected))
                }
                if (temperature2TooLow) {
                    add(stringResource(Res.string.temperature_two_too_low))
                }
                if (temperature2TooHigh) {
                    add(stringResource(Res.string.temperature_two_too_high))
                }
                if (temperatureDeltaTooHigh) {
                    add(stringResource(Res.string.temperature_delta_too_high))
                }
            }
                .joinToString(separator = "\n")
        } else {
            null
        }
    }

/*
 * Renders the column of vital-sign boxes (ECG, PPG, NIBP, temperature and, when enabled,
 * capnography) shown with the acquisition monitor, in a full-size layout and a fixed-size
 * picture-in-picture layout. Both layouts read colors and theme from composition locals and build
 * one weighted modifier so every box takes an equal share of the card's height, with a thin
 * divider between neighbours. Each box's alert text comes from an AcquisitionAlertState extension
 * at the end of the file, which returns null when that sensor group has no issue.
 * MonitorAcquisitionBox turns a non-null message into an alert background plus a warning icon with
 * tooltip.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.animation.AnimatedContent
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState

/**
 * Full-size layout: sizes follow the window width class, and each box receives a callback that
 * requests its own expanded chart mode.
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
    onToggleViewMode: (viewMode: MonitorChartsViewMode) -> Unit
) {
    // currentOrThrow makes this composable fail if no window size class has been provided higher
    // in the tree.
    val windowSizeClass = LocalWindowSizeClass.currentOrThrow
    // Each derived size is recreated when windowSizeClass changes, because it is the remember key.
    // An Expanded width gives 24.dp icons, 8.dp padding and 12.sp labels. Any other width class
    // gives 18.dp, 4.dp and 8.sp.
    val iconsSize = remember(windowSizeClass) {
        derivedStateOf {
            if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded) 24.dp
            else 18.dp
        }
    }
    val boxPadding = remember(windowSizeClass) {
        derivedStateOf {
            if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded) 8.dp
            else 4.dp
        }
    }
    val labelsMaxSize = remember(windowSizeClass) {
        derivedStateOf {
            if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded) 12.sp
            else 8.sp
        }
    }
    // Theme values are read once here and shared by every box below. Capnography picks capnoMax or
    // capnoMin from isDarkTheme.
    val acquisitionColors = acquisitionColorsStyle.current
    val isDarkTheme = LocalIsDarkTheme.current
    val medium = MaterialTheme.shapes.medium
    val roundedCornerZero = CornerSize(0.dp)
    // Only the start-side corners keep the medium rounding; both end-side corners are set to zero.
    ElevatedCard(
        modifier = modifier,
        shape = medium.copy(topEnd = roundedCornerZero, bottomEnd = roundedCornerZero)
    ) {
        // weight(1f) works because the card's content is a column scope. Dividers are 1.dp and
        // unweighted, so the boxes split what remains. With capnography visible, five boxes each
        // get one fifth of the height left after four dividers.
        val boxModifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(boxPadding.value)
        val ecgMessages = alertState.getEcgMessages()
        // The toggle lambdas are remembered with onToggleViewMode as the key. They keep the same
        // identity across recompositions until the parent passes a new callback, and each one
        // fixes its own MonitorChartsViewMode.
        EcgBox(
            modifier = boxModifier,
            ecgBoxState = ecgBoxState,
            alertMessage = ecgMessages,
            textStyle = LocalTextStyle.current.copy(
                color = acquisitionColors.ecg
            ),
            iconsSize = iconsSize.value,
            labelsSize = labelsMaxSize.value,
            onToggleViewMode = remember(onToggleViewMode) {{ onToggleViewMode(MonitorChartsViewMode.ECG_EXPANDED) }},
        )

        BoxDivisor()

        val ppgMessages = alertState.getPpgMessages()
        PpgBox(
            modifier = boxModifier,
            state = ppgBoxState,
            alertMessage = ppgMessages,
            textStyle = LocalTextStyle.current.copy(
                color = acquisitionColors.ppg
            ),
            iconsSize = iconsSize.value,
            labelsSize = labelsMaxSize.value,
            onCalibrateRequest = onCalibratePpgRequest,
            onViewModeChanged = remember(onToggleViewMode) {{ onToggleViewMode(MonitorChartsViewMode.PPG_EXPANDED) }},
        )

        BoxDivisor()

        val nibpMessages = alertState.getNibpMessages()
        NibpBox(
            modifier = boxModifier,
            nibpBoxState = nibpBoxState,
            alertMessage = nibpMessages,
            textStyle = LocalTextStyle.current.copy(
                color = acquisitionColors.nibp
            ),
            iconsSize = iconsSize.value,
            labelsSize = labelsMaxSize.value,
            onToggleViewMode = remember(onToggleViewMode) {{ onToggleViewMode(MonitorChartsViewMode.NIBP_EXPANDED) }},
            onMeasureButtonClicked = onMeasureButtonClicked
        )

        BoxDivisor()

        // Unlike the other boxes, the temperature box receives the whole alertState rather than a
        // prebuilt message string.
        TempBox(
            modifier = boxModifier,
            temperatureBoxState = temperatureBoxState,
            textStyle = LocalTextStyle.current.copy(
                color = acquisitionColors.temperature
            ),
            iconsSize = iconsSize.value,
            labelsMaxSize = labelsMaxSize.value,
            alertState = alertState
        )

        // The divider is placed inside the condition, so hiding capnography leaves no trailing
        // divider under the temperature box.
        if (isCapnoVisible) {
            BoxDivisor()

            val capnoMessages = alertState.getCapnoMessages()
            CapnoBox(
                modifier = boxModifier,
                state = capnoBoxState,
                alertMessage = capnoMessages,
                emitApneaAlert = emitApneaAlert,
                textStyle = LocalTextStyle.current.copy(
                    color = if(isDarkTheme) acquisitionColors.capnoMax
                    else acquisitionColors.capnoMin
                ),
                alertState = alertState,
                iconsSize = iconsSize.value,
                labelsSize = labelsMaxSize.value,
                onCalibrateRequest = onCalibrateCapnoRequest,
            )
        }
    }
}

/**
 * Picture-in-picture layout: it uses fixed compact sizes, passes no calibration, measurement or
 * view-mode callbacks, and passes no label size.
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
    // These fixed values match the non-Expanded values of the full layout.
    val iconsSize = 18.dp
    val boxPadding = 4.dp
    val acquisitionColors = acquisitionColorsStyle.current
    val isDarkTheme = LocalIsDarkTheme.current
    val medium = MaterialTheme.shapes.medium
    val roundedCornerZero = CornerSize(0.dp)
    ElevatedCard(
        modifier = modifier,
        shape = medium.copy(topEnd = roundedCornerZero, bottomEnd = roundedCornerZero)
    ) {
        // This is the same equal-height weighting as the full layout, with the fixed 4.dp padding.
        val boxModifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(boxPadding)
        val ecgMessages = alertState.getEcgMessages()
        PiPEcgBox(
            modifier = boxModifier,
            ecgBoxState = ecgBoxState,
            alertMessage = ecgMessages,
            textStyle = LocalTextStyle.current.copy(
                color = acquisitionColors.ecg
            ),
            iconsSize = iconsSize
        )

        BoxDivisor()

        val ppgMessages = alertState.getPpgMessages()
        PiPPpgBox(
            modifier = boxModifier,
            state = ppgBoxState,
            alertMessage = ppgMessages,
            textStyle = LocalTextStyle.current.copy(
                color = acquisitionColors.ppg
            ),
            iconsSize = iconsSize
        )

        BoxDivisor()

        val nibpMessages = alertState.getNibpMessages()
        PiPNibpBox(
            modifier = boxModifier,
            nibpBoxState = nibpBoxState,
            alertMessage = nibpMessages,
            textStyle = LocalTextStyle.current.copy(
                color = acquisitionColors.nibp
            ),
            iconsSize = iconsSize
        )

        BoxDivisor()

        PiPTempBox(
            modifier = boxModifier,
            temperatureBoxState = temperatureBoxState,
            textStyle = LocalTextStyle.current.copy(
                color = acquisitionColors.temperature
            ),
            iconsSize = iconsSize,
            alertState = alertState
        )

        // As in the full layout, the divider only appears together with the capnography box.
        if (isCapnoVisible) {
            BoxDivisor()

            val capnoMessages = alertState.getCapnoMessages()
            PiPCapnoBox(
                modifier = boxModifier,
                state = capnoBoxState,
                alertMessage = capnoMessages,
                emitApneaAlert = emitApneaAlert,
                textStyle = LocalTextStyle.current.copy(
                    color = if(isDarkTheme) acquisitionColors.capnoMax
                    else acquisitionColors.capnoMin
                ),
                alertState = alertState,
                iconsSize = iconsSize
            )
        }
    }
}

/**
 * Stacks three layers in one Box aligned to the top start: the caller's content row, a row of
 * alert icons, and an optional custom icon. A non-null alertMessage or isApneaAlert switches on
 * the alert background.
 */
@Composable
fun MonitorAcquisitionBox(
    modifier: Modifier,
    alertMessage: String?,
    iconsSize: Dp,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    isApneaAlert: Boolean = false,
    customIcon: (@Composable () -> Unit)? = null,
    content: @Composable RowScope.() -> Unit
) {
    // The icon tint comes from rememberAnimatedAlertColor, given onSurface and errorContainer as
    // its two colors, so the icons are drawn in a different color pair from the default alert
    // background.
    val inverseBackgroundColor = rememberAnimatedAlertColor(
        initialColor = MaterialTheme.colorScheme.onSurface,
        finalColor = MaterialTheme.colorScheme.errorContainer
    )
    // The background modifier is placed before the caller's modifier, so it is drawn before the
    // caller's padding is applied and covers the padded area too. Without any alert, the box adds
    // no background at all.
    val backgroundModifier = if (alertMessage != null || isApneaAlert) {
        Modifier.background(rememberAnimatedAlertColor())
    } else Modifier

    // Box overlays its children instead of laying them out side by side, so the icon row sits on
    // top of the content's top edge.
    Box(modifier = backgroundModifier.then(modifier), contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = Alignment.Top
        ) {
            content()
        }

        // Both icons can show at once, 8.dp apart. The warning icon always comes first when both
        // are present.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (alertMessage != null) {
                // The tooltip and the icon's content description share the same text. For
                // multi-line messages built by the extensions below, each alert appears on its own
                // line.
                InpTooltipView(contentDescription = alertMessage) {
                    Icon(
                        modifier = Modifier.size(iconsSize),
                        imageVector = Icons.Rounded.Warning,
                        contentDescription = alertMessage,
                        tint = inverseBackgroundColor
                    )
                }
            }

            // The apnea icon depends only on isApneaAlert, independent of whether alertMessage is
            // set.
            if (isApneaAlert) {
                InpTooltipView(
                    contentDescription = stringResource(Res.string.apnea_detected)
                ) {
                    Icon(
                        modifier = Modifier.size(iconsSize),
                        imageVector = Icons.Default.CrisisAlert,
                        contentDescription = stringResource(Res.string.apnea_detected),
                        tint = inverseBackgroundColor
                    )
                }
            }
        }

        // The animation target is only whether customIcon exists. Swapping one non-null icon for
        // another does not animate, while adding or removing one does.
        AnimatedContent(targetState = customIcon != null) {
            if (it) { customIcon?.invoke() }
        }
    }
}

/**
 * This is a 1.dp full-width rule in surfaceVariant, used between boxes.
 */
@Composable
private fun BoxDivisor() =
    Spacer(
        Modifier
            .height(1.dp)
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
    )

/**
 * Returns a single message chosen by priority, not a list. Peak-not-found wins over low frequency,
 * which wins over high frequency. If anyIssuesWithEcg is true but none of the three flags is set,
 * the result is null and the box shows no alert.
 */
@Composable
private fun AcquisitionAlertState.getEcgMessages(): String? =
    if (anyIssuesWithEcg) {
        when {
            ecgPeakNotFound -> stringResource(Res.string.ecg_peak_not_found)
            ecgFrequencyTooLow -> stringResource(Res.string.ecg_frequency_too_low)
            ecgFrequencyTooHigh -> stringResource(Res.string.ecg_frequency_too_high)
            else -> null
        }
    } else null

/**
 * Every capnography flag that is set adds one message, in the fixed order EtCO2, ICO2, respiratory
 * rate, then apnea.
 */
@Composable
private fun AcquisitionAlertState.getCapnoMessages(): String? =
    if (anyIssuesWithCapno) {
        // A fresh list is built on each recomposition, so messages only reflect the current alert
        // state.
        val messages = mutableListOf<String>()
        if (capnoEtco2TooHigh) {
            messages.add(stringResource(Res.string.capno_etcotwo_too_high))
        }
        if (capnoEtco2TooLow) {
            messages.add(stringResource(Res.string.capno_etcotwo_too_low))
        }
        if (capnoIco2TooHigh) {
            messages.add(stringResource(Res.string.capno_icotwo_too_high))
        }
        if (capnoIco2TooLow) {
            messages.add(stringResource(Res.string.capno_icotwo_too_low))
        }

        if (capnoRespRateTooHigh) {
            messages.add(stringResource(Res.string.capno_resp_rate_too_high))
        }
        if (capnoRespRateTooLow) {
            messages.add(stringResource(Res.string.capno_resp_rate_too_low))
        }

        if (apneaDetected) {
            messages.add(stringResource((Res.string.apnea_detected)))
        }

        // Joining with newlines puts one message per line. For example, EtCO2 too high plus
        // respiratory rate too low gives two lines in that order. If the group flag is true but no
        // individual flag is set, the result is an empty string. It is non-null, so
        // MonitorAcquisitionBox still shows the alert background.
        messages.joinToString("\n")
    } else null

/**
 * Either the PPG group flag or the SpO2 group flag enables the message. Pulse messages come first,
 * then SpO2, all joined by newlines.
 */
@Composable
private fun AcquisitionAlertState.getPpgMessages(): String? =
    if (anyIssuesWithPpg || anyIssuesWithSpo2) {
        val messages = mutableListOf<String>()
        if (ppgPulseNotFound) {
            messages.add(stringResource(Res.string.ppg_pulse_not_found))
        }
        if (ppgPulseTooLow) {
            messages.add(stringResource(Res.string.ppg_pulse_too_low))
        }
        if (ppgPulseTooHigh) {
            messages.add(stringResource(Res.string.ppg_pulse_too_high))
        }
        if (spo2TooLow) {
            messages.add(stringResource(Res.string.spo_two_too_low))
        }
        if (spo2TooHigh) {
            messages.add(stringResource(Res.string.spo_two_too_high))
        }

        // As with capnography, an enabled group with no individual flag set yields an empty,
        // non-null string.
        messages.joinToString("\n")
    } else null

/**
 * Diastolic messages come before systolic ones. When several flags are set, each message is kept,
 * one per line.
 */
@Composable
private fun AcquisitionAlertState.getNibpMessages(): String? =
    if (anyIssuesWithNibp) {
        val messages = mutableListOf<String>()
        if (nibpDiastolicTooLow) {
            messages.add(stringResource(Res.string.nibp_diastolic_too_low))
        }
        if (nibpDiastolicTooHigh) {
            messages.add(stringResource(Res.string.nibp_diastolic_too_high))
        }
        if (nibpSystolicTooLow) {
            messages.add(stringResource(Res.string.nibp_systolic_too_low))
        }
        if (nibpSystolicTooHigh) {
            messages.add(stringResource(Res.string.nibp_systolic_too_high))
        }

        messages.joinToString("\n")
    } else null

/**
 * This is the only message builder in this file without the private modifier. Both layouts hand
 * the temperature box alertState rather than a prebuilt message.
 */
@Composable
fun AcquisitionAlertState.getTemperatureMessages(): String? =
    if (anyIssuesWithTemperature) {
        val messages = mutableListOf<String>()

        // Sensor one messages come first (disconnected, low, high), then the same three for sensor
        // two, then the delta between the two sensors.
        if (temperature1Disconnected) {
            messages.add(stringResource(Res.string.temperature_one_disconnected))
        }
        if (temperature1TooLow) {
            messages.add(stringResource(Res.string.temperature_one_too_low))
        }
        if (temperature1TooHigh) {
            messages.add(stringResource(Res.string.temperature_one_too_high))
        }
        if (temperature2Disconnected) {
            messages.add(stringResource(Res.string.temperature_two_disconnected))
        }
        if (temperature2TooLow) {
            messages.add(stringResource(Res.string.temperature_two_too_low))
        }
        if (temperature2TooHigh) {
            messages.add(stringResource(Res.string.temperature_two_too_high))
        }
        if (temperatureDeltaTooHigh) {
            messages.add(stringResource(Res.string.temperature_delta_too_high))
        }

        // An enabled temperature group with no individual flag set returns an empty, non-null
        // string.
        messages.joinToString("\n")
    } else null

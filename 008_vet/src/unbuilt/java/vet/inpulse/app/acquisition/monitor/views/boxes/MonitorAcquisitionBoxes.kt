/*
 * Builds the stack of vital-sign boxes shown on the acquisition monitor, in a full-size version
 * and a fixed small picture-in-picture version. Both stack ECG, PPG, NIBP and temperature boxes
 * with one-pixel dividers between them, and add a capnography box only when isCapnoVisible is
 * true. Each box receives its own state plus an alert text that the message helpers below build
 * from one shared AcquisitionAlertState. MonitorAcquisitionBox is a common frame that tints its
 * background and shows warning or apnea icons when such a text is non-null or an apnea flag is
 * set. The full version sizes icons, padding and labels by window width and forwards click
 * callbacks, while the PiP version passes no callbacks.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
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

import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.acquisition.monitor.views.components.rememberAnimatedAlertColor
import vet.inpulse.app.localWindowSizeClass
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.app.theme.localIsDarkTheme
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState

/**
 * Full-size box stack, which wires each box's icon and button clicks to the caller's callbacks.
 * The ECG, PPG and NIBP expand icons all go through onToggleViewMode, each with its own
 * MonitorChartsViewMode value.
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
    // currentOrThrow throws if no window size class has been provided higher in the composition,
    // so this view only works under that provider.
    val windowSizeClass = localWindowSizeClass.currentOrThrow
    // The remember key is the size class itself, so the derived value is rebuilt whenever the
    // class changes. For example, an Expanded width gives 24.dp icons and any other width gives
    // 18.dp.
    val iconsSize by remember(windowSizeClass) {
        derivedStateOf {
            if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded) 24.dp else 18.dp
        }
    }
    // Expanded width gives 8.dp of padding around each box; narrower widths give 4.dp.
    val boxPadding by remember(windowSizeClass) {
        derivedStateOf {
            if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded) 8.dp else 4.dp
        }
    }
    // Upper bound for label text handed to every box: 12.sp on Expanded width, 8.sp otherwise.
    val labelsMaxSize by remember(windowSizeClass) {
        derivedStateOf {
            if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded) 12.sp else 8.sp
        }
    }
    val acquisitionColors = acquisitionColorsStyle.current
    val isDarkTheme = localIsDarkTheme.current

    // Only the start-side corners keep the theme's medium rounding; the top-end and bottom-end
    // corners are squared off.
    ElevatedCard(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium.copy(
            topEnd = CornerSize(0.dp),
            bottomEnd = CornerSize(0.dp),
        )
    ) {
        // The card's content is column-scoped, so weight(1f) gives each box an equal share of the
        // card's height: a quarter each with four boxes, or a fifth each when the capno box is
        // shown. The same modifier is reused for every box.
        val boxModifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(boxPadding)

        // The trailing lambda is the ECG box's expand action and switches the charts to the
        // ECG-expanded mode.
        EcgBox(
            modifier = boxModifier,
            state = ecgBoxState,
            alertMessage = getEcgMessages(alertState),
            labelsTextStyle = LocalTextStyle.current.copy(acquisitionColors.ecg),
            iconsSize = iconsSize,
            labelsMaxSize = labelsMaxSize,
        ) { onToggleViewMode(MonitorChartsViewMode.ECG_EXPANDED) }
        BoxDivisor()

        PpgBox(
            modifier = boxModifier,
            state = ppgBoxState,
            alertMessage = getPpgMessages(alertState),
            labelsTextStyle = LocalTextStyle.current.copy(acquisitionColors.ppg),
            iconsSize = iconsSize,
            labelsMaxSize = labelsMaxSize,
            onCalibrationRequest = onCalibratePpgRequest,
            onExposureIconClick = { onToggleViewMode(MonitorChartsViewMode.PPG_EXPANDED) },
        )
        BoxDivisor()

        NibpBox(
            modifier = boxModifier,
            state = nibpBoxState,
            alertMessage = getNibpMessages(alertState),
            labelsTextStyle = LocalTextStyle.current.copy(acquisitionColors.nibp),
            iconsSize = iconsSize,
            labelsMaxSize = labelsMaxSize,
            onExposureIconClick = { onToggleViewMode(MonitorChartsViewMode.NIBP_EXPANDED) },
            onActionClick = onMeasureButtonClicked,
        )
        BoxDivisor()

        // Unlike the other boxes, the temperature box receives the whole alertState rather than a
        // prepared alert message.
        TempBox(
            modifier = boxModifier,
            state = temperatureBoxState,
            labelsTextStyle = LocalTextStyle.current.copy(acquisitionColors.temperature),
            iconsSize = iconsSize,
            labelsMaxSize = labelsMaxSize,
            alertState = alertState,
        )

        // The divider sits inside this check, so when capno is hidden the stack ends on the
        // temperature box with no trailing line.
        if (isCapnoVisible) {
            BoxDivisor()

            CapnoBox(
                modifier = boxModifier,
                state = capnoBoxState,
                alertMessage = getCapnoMessages(alertState),
                emitApneaAlert = emitApneaAlert,
                labelsTextStyle = LocalTextStyle.current.copy(
                    if (isDarkTheme) acquisitionColors.capnoMax else acquisitionColors.capnoMin,
                ),
                alertState = alertState,
                iconsSize = iconsSize,
                labelsMaxSize = labelsMaxSize,
                onCalibrationRequest = onCalibrateCapnoRequest,
            )
        }
    }
}

/**
 * Picture-in-picture variant of the box stack. It uses the same order, dividers and capno
 * condition, but has no click callbacks and no label size limit.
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
    // Fixed at the same values the full view uses for non-Expanded widths, so this variant never
    // reads the window size class.
    val iconsSize = 18.dp
    val boxPadding = 4.dp
    val acquisitionColors = acquisitionColorsStyle.current
    val isDarkTheme = localIsDarkTheme.current
    ElevatedCard(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium.copy(
            topEnd = CornerSize(0.dp),
            bottomEnd = CornerSize(0.dp),
        )
    ) {
        val boxModifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(boxPadding)

        // let only binds the ECG state to it; the call is the same as passing ecgBoxState
        // directly.
        ecgBoxState.let {
            PiPEcgBox(
                modifier = boxModifier,
                state = it,
                alertMessage = getEcgMessages(alertState),
                labelsTextStyle = LocalTextStyle.current.copy(acquisitionColors.ecg),
                iconsSize = iconsSize,
            )
        }
        BoxDivisor()

        PiPPpgBox(
            modifier = boxModifier,
            state = ppgBoxState,
            alertMessage = getPpgMessages(alertState),
            iconsSize = iconsSize,
            labelsTextStyle = LocalTextStyle.current.copy(acquisitionColors.ppg),
        )
        BoxDivisor()

        PiPNibpBox(
            modifier = boxModifier,
            state = nibpBoxState,
            alertMessage = getNibpMessages(alertState),
            iconsSize = iconsSize,
            labelsTextStyle = LocalTextStyle.current.copy(acquisitionColors.nibp),
        )
        BoxDivisor()

        // As in the full view, the temperature box takes the full alertState instead of a message
        // string.
        PiPTempBox(
            modifier = boxModifier,
            state = temperatureBoxState,
            labelsTextStyle = LocalTextStyle.current.copy(acquisitionColors.temperature),
            iconsSize = iconsSize,
            alertState = alertState,
        )
        if (isCapnoVisible) {
            BoxDivisor()

            PiPCapnoBox(
                modifier = boxModifier,
                state = capnoBoxState,
                alertMessage = getCapnoMessages(alertState),
                emitApneaAlert = emitApneaAlert,
                labelsTextStyle = LocalTextStyle.current.copy(
                    if (isDarkTheme) acquisitionColors.capnoMax else acquisitionColors.capnoMin,
                ),
                iconsSize = iconsSize,
                alertState = alertState,
            )
        }
    }
}

/**
 * Shared frame for one vital-sign box. It lays out the caller's content in a row and draws alert
 * and apnea icons and an optional custom icon on top of it in the same Box. A non-null
 * alertMessage or isApneaAlert switches the frame into its alert look.
 */
@Composable
fun MonitorAcquisitionBox(
    modifier: Modifier,
    alertMessage: String?,
    iconsSize: Dp,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    isApneaAlert: Boolean = false,
    customIcon: @Composable (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // Colour built from onSurface and errorContainer and used only as the tint of the warning and
    // apnea icons, so they stand out against the alert background.
    val inverseBackgroundColor = rememberAnimatedAlertColor(
        MaterialTheme.colorScheme.onSurface,
        MaterialTheme.colorScheme.errorContainer,
    )

    // With no alert message and no apnea flag, the box gets no background at all. In any other
    // case it gets the default alert colour from rememberAnimatedAlertColor.
    val boxModifier = if (alertMessage == null && !isApneaAlert) Modifier else Modifier.background(rememberAnimatedAlertColor())

    // The background is applied before the caller's modifier, so it is drawn at the outer size and
    // also covers the caller's padding, filling the whole cell.
    Box(
        modifier = boxModifier then modifier,
    ) {
        // Box stacks its children, so this content row, the icon row and the custom icon all start
        // at the top-start corner and overlap. Top alignment keeps the content clear of the
        // vertically centred icon row only as far as the content leaves room.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = Alignment.Top,
        ) {
            content()
        }

        // Alert and apnea icons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When both the alert message and the apnea flag apply, the two icons sit side by
            // side, 8.dp apart. The warning icon's tooltip shows the full message text, which may
            // span several lines.
            if (alertMessage != null) {
                InpTooltipView(
                    tooltip = alertMessage,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Warning,
                        contentDescription = alertMessage,
                        modifier = Modifier.size(iconsSize),
                        tint = inverseBackgroundColor,
                    )
                }
            }

            // The apnea icon does not depend on alertMessage; a box can show it with no warning
            // icon when only isApneaAlert is true.
            if (isApneaAlert) {
                InpTooltipView(
                    tooltip = stringResource(Res.string.apnea_detected),
                ) {
                    Icon(
                        imageVector = Icons.Default.CrisisAlert,
                        contentDescription = stringResource(Res.string.apnea_detected),
                        modifier = Modifier.size(iconsSize),
                        tint = inverseBackgroundColor,
                    )
                }
            }
        }

        // Animates the custom icon appearing or disappearing as the lambda switches between null
        // and non-null. Only the change in nullability animates, not a swap from one icon lambda
        // to another.
        AnimatedContent(customIcon != null) {
            if (it) customIcon?.invoke()
        }
    }
}

/**
 * One-pixel-high, full-width line in the surface-variant colour, placed between adjacent boxes.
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
 * Returns at most one ECG message, chosen by priority: peak not found, then frequency too low,
 * then frequency too high. For example, if peak-not-found and frequency-too-low are both set, only
 * the peak message is returned. It gives null if the ECG gate is false or none of the three flags
 * is set.
 */
@Composable
private fun getEcgMessages(
    alertState: AcquisitionAlertState,
): String? {
    if (!alertState.anyIssuesWithEcg) {
        return null
    } else {
        return when {
            alertState.ecgPeakNotFound -> stringResource(Res.string.ecg_peak_not_found)
            alertState.ecgFrequencyTooLow -> stringResource(Res.string.ecg_frequency_too_low)
            alertState.ecgFrequencyTooHigh -> stringResource(Res.string.ecg_frequency_too_high)
            else -> null
        }
    }
}

/**
 * Unlike ECG, all active capno conditions are collected, in a fixed order, and joined with
 * newlines. For example, EtCO2 too high plus respiratory rate too low gives a two-line text. If
 * the gate passes but none of the seven flags is set, the result is an empty string, not null.
 */
@Composable
private fun getCapnoMessages(
    alertState: AcquisitionAlertState,
): String? {
    if (!alertState.anyIssuesWithCapno) {
        return null
    } else {
        val messages = mutableListOf<String>()

        if (alertState.capnoEtco2TooHigh)
            messages += stringResource(Res.string.capno_etcotwo_too_high)
        if (alertState.capnoEtco2TooLow)
            messages += stringResource(Res.string.capno_etcotwo_too_low)
        if (alertState.capnoIco2TooHigh)
            messages += stringResource(Res.string.capno_icotwo_too_high)
        if (alertState.capnoIco2TooLow)
            messages += stringResource(Res.string.capno_icotwo_too_low)
        if (alertState.capnoRespRateTooHigh)
            messages += stringResource(Res.string.capno_resp_rate_too_high)
        if (alertState.capnoRespRateTooLow)
            messages += stringResource(Res.string.capno_resp_rate_too_low)
        // Apnea is also listed in the capno text, separate from the emitApneaAlert flag that
        // drives the apnea icon.
        if (alertState.apneaDetected)
            messages += stringResource(Res.string.apnea_detected)

        return messages.joinToString("\n")
    }
}

@Composable
private fun getPpgMessages(
    alertState: AcquisitionAlertState,
): String? {
    // A single box covers both pulse and SpO2, so either group of issues opens the message list.
    // Null comes back only when both gates are false.
    if (!alertState.anyIssuesWithPpg && !alertState.anyIssuesWithSpo2) {
        return null
    } else {
        // Pulse conditions come first in the text, then SpO2 conditions, each on its own line.
        val messages = mutableListOf<String>()

        if (alertState.ppgPulseNotFound)
            messages += stringResource(Res.string.ppg_pulse_not_found)
        if (alertState.ppgPulseTooLow)
            messages += stringResource(Res.string.ppg_pulse_too_low)
        if (alertState.ppgPulseTooHigh)
            messages += stringResource(Res.string.ppg_pulse_too_high)
        if (alertState.spo2TooLow)
            messages += stringResource(Res.string.spo_two_too_low)
        if (alertState.spo2TooHigh)
            messages += stringResource(Res.string.spo_two_too_high)

        return messages.joinToString("\n")
    }
}

/**
 * Lists diastolic conditions before systolic ones, one per line, and returns null when the NIBP
 * gate is false.
 */
@Composable
private fun getNibpMessages(
    alertState: AcquisitionAlertState,
): String? {
    if (!alertState.anyIssuesWithNibp) {
        return null
    } else {
        val messages = mutableListOf<String>()

        if (alertState.nibpDiastolicTooLow)
            messages += stringResource(Res.string.nibp_diastolic_too_low)
        if (alertState.nibpDiastolicTooHigh)
            messages += stringResource(Res.string.nibp_diastolic_too_high)
        if (alertState.nibpSystolicTooLow)
            messages += stringResource(Res.string.nibp_systolic_too_low)
        if (alertState.nibpSystolicTooHigh)
            messages += stringResource(Res.string.nibp_systolic_too_high)

        return messages.joinToString("\n")
    }
}

/**
 * Public extension, unlike the other message helpers, and called on the alert state itself. It
 * lists sensor one's conditions, then sensor two's, then the delta between them, one per line.
 * Null is returned only when anyIssuesWithTemperature is false.
 */
@Composable
fun AcquisitionAlertState.getTemperatureMessages(): String? {
    if (!this.anyIssuesWithTemperature) {
        return null
    } else {
        val messages = mutableListOf<String>()

        if (temperature1Disconnected)
            messages += stringResource(Res.string.temperature_one_disconnected)
        if (temperature1TooLow)
            messages += stringResource(Res.string.temperature_one_too_low)
        if (temperature1TooHigh)
            messages += stringResource(Res.string.temperature_one_too_high)
        if (temperature2Disconnected)
            messages += stringResource(Res.string.temperature_two_disconnected)
        if (temperature2TooLow)
            messages += stringResource(Res.string.temperature_two_too_low)
        if (temperature2TooHigh)
            messages += stringResource(Res.string.temperature_two_too_high)
        if (temperatureDeltaTooHigh)
            messages += stringResource(Res.string.temperature_delta_too_high)

        return messages.joinToString("\n")
    }
}

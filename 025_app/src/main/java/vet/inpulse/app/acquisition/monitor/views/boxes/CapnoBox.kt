/*
 * Draws the capnography panel of the acquisition monitor in two forms: a full box with labeled
 * EtCO2, ICO2 and respiratory-rate readings, a status line and a zero-calibration button, and a
 * compact picture-in-picture box with only the three values. Both forms wrap their content in
 * MonitorAcquisitionBox, pass it the apnea flag and put an apnea icon in its top-right slot. Both
 * take one color from rememberAnimatedAlertColor and share it between that icon and the per-value
 * badges. A value's badge shows when either its too-low or its too-high flag in the alert state is
 * set. Two private helpers draw each value as single-line, auto-sized text with that badge.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinearScale
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.calibrate_zero
import zalnenex.app.generated.resources.etco_two
import zalnenex.app.generated.resources.fr_text
import zalnenex.app.generated.resources.ico_two
import zalnenex.app.generated.resources.mmhg_text
import zalnenex.app.generated.resources.warming_up

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxStatus
import vet.inpulse.app.acquisition.monitor.views.components.rememberAnimatedAlertColor
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState

/**
 * The readings arrive as ready-made strings in state, so no number formatting happens here.
 * labelsSize sets both the label font and its line height, and onCalibrateRequest runs only from
 * the calibration icon's click.
 */
@Composable
fun CapnoBox(
    modifier: Modifier,
    state: CapnoBoxState,
    alertMessage: String?,
    emitApneaAlert: Boolean,
    textStyle: TextStyle,
    alertState: AcquisitionAlertState,
    iconsSize: Dp,
    labelsSize: TextUnit,
    onCalibrateRequest: () -> Unit,
) {

    // Runs between onSurface and errorContainer; this single value tints the apnea icon and all
    // three badges, so they change color together.
    val inverseBackgroundColor = rememberAnimatedAlertColor(
        initialColor = MaterialTheme.colorScheme.onSurface,
        finalColor = MaterialTheme.colorScheme.errorContainer
    )

    MonitorAcquisitionBox(
        modifier = modifier,
        alertMessage = alertMessage,
        iconsSize = iconsSize,
        isApneaAlert = emitApneaAlert,
        customIcon = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // The icon is composed only while emitApneaAlert is true; otherwise the row stays
                // empty, and Arrangement.End keeps the icon at the right edge when it does appear.
                if (emitApneaAlert)
                    InpTooltipView(contentDescription = "Apnea Alert") {
                        Icon(
                            imageVector = Icons.Default.PriorityHigh,
                            contentDescription = null,
                            modifier = Modifier.size(iconsSize),
                            tint = inverseBackgroundColor
                        )
                    }
            }
        }
    ) {

        // With weight 1f this column takes all the width left over after the calibration column
        // beside it, which has no weight and so keeps only what its icon needs.
        Column(modifier = Modifier.fillMaxHeight().weight(1f), Arrangement.spacedBy(4.dp), Alignment.CenterHorizontally) {

            // Each reading below has weight 1f, so the three split the row width equally. The
            // row's own weight lets it take the height left after any status text underneath.
            Row(Modifier.fillMaxWidth().weight(1f), Arrangement.spacedBy(16.dp), Alignment.CenterVertically) {

                // The label joins two string resources as "name (unit)". The badge shows if the
                // EtCO2 value is either too low or too high.
                LabelAndValueView(
                    textStyle, labelsSize, inverseBackgroundColor,
                    Modifier.fillMaxHeight().weight(1f),
                    "${stringResource(Res.string.etco_two)} (${stringResource(Res.string.mmhg_text)})",
                    state.etco2,
                    alertState.capnoEtco2TooLow || alertState.capnoEtco2TooHigh
                )

                LabelAndValueView(
                    textStyle, labelsSize, inverseBackgroundColor,
                    Modifier.fillMaxHeight().weight(1f),
                    "${stringResource(Res.string.ico_two)} (${stringResource(Res.string.mmhg_text)})",
                    state.ico2,
                    alertState.capnoIco2TooLow || alertState.capnoIco2TooHigh
                )

                // Unlike the two mmHg units above, the rate unit "rpm" is a fixed literal, so it
                // is not localized through the resources.
                LabelAndValueView(
                    textStyle, labelsSize, inverseBackgroundColor,
                    Modifier.fillMaxHeight().weight(1f),
                    "${stringResource(Res.string.fr_text)} (rpm)",
                    state.respiratoryRate,
                    alertState.capnoRespRateTooHigh || alertState.capnoRespRateTooLow
                )
            }

            // Additional props
            when (state.capnoStatus) {
                // NORMAL adds no status line, so the readings row keeps the whole column height.
                CapnoBoxStatus.NORMAL -> {}
                // Setting lineHeight to labelsSize keeps the status line no taller than its font
                // size, leaving more height for the readings.
                CapnoBoxStatus.WARMING_UP ->
                    Text(
                        text = stringResource(Res.string.warming_up),
                        fontSize = labelsSize,
                        style = textStyle.copy(lineHeight = labelsSize)
                    )
                CapnoBoxStatus.CALIBRATING_ZERO ->
                    Text(
                        text = stringResource(Res.string.calibrate_zero),
                        fontSize = labelsSize,
                        style = textStyle.copy(lineHeight = labelsSize)
                    )
            }
        }

        // The two weighted spacers split the free height equally above and below the icon, which
        // centers it vertically.
        Column(modifier = Modifier.fillMaxHeight()) {
            Spacer(modifier = Modifier.weight(1f))

            // Uses the same calibrate_zero text as the CALIBRATING_ZERO status line. The modifier
            // order matters: size comes first, then the border drawn at that full size, then 2 dp
            // of padding, so the glyph sits inside the ring instead of touching it.
            AcquisitionBoxIcon(
                labelText = Res.string.calibrate_zero,
                iconsSize = iconsSize,
                onClick = onCalibrateRequest,
                icon = { size ->
                    Icon(
                        imageVector = Icons.Default.LinearScale,
                        contentDescription = null,
                        modifier = Modifier
                            .size(size)
                            .border(
                                border = BorderStroke(1.dp, textStyle.color),
                                shape = CircleShape
                            )
                            .padding(2.dp),
                        tint = textStyle.color
                    )
                }
            )

            Spacer(modifier = Modifier.weight(1f))
        }


    }
}

/**
 * Keeps the apnea handling and alert badges of CapnoBox but drops the labels, the status line and
 * the calibration control, so it needs neither labelsSize nor a calibration callback.
 */
@Composable
fun PiPCapnoBox(
    modifier: Modifier,
    state: CapnoBoxState,
    alertMessage: String?,
    emitApneaAlert: Boolean,
    textStyle: TextStyle,
    alertState: AcquisitionAlertState,
    iconsSize: Dp
) {

    val inverseBackgroundColor = rememberAnimatedAlertColor(
        initialColor = MaterialTheme.colorScheme.onSurface,
        finalColor = MaterialTheme.colorScheme.errorContainer
    )

    MonitorAcquisitionBox(
        modifier = modifier,
        alertMessage = alertMessage,
        iconsSize = iconsSize,
        isApneaAlert = emitApneaAlert,
        customIcon = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                if (emitApneaAlert)
                    InpTooltipView(contentDescription = "Apnea Alert") {
                        Icon(
                            imageVector = Icons.Default.PriorityHigh,
                            contentDescription = null,
                            modifier = Modifier.size(iconsSize),
                            tint = inverseBackgroundColor
                        )
                    }
            }
        }
    ) {

        // The values come in the same order as in the full box: EtCO2, ICO2, then respiratory
        // rate. Each has weight 1f, so each gets a third of the width.
        ValueView(
            inverseBackgroundColor, textStyle,
            Modifier.fillMaxHeight().weight(1f),
            state.etco2,
            alertState.capnoEtco2TooLow || alertState.capnoEtco2TooHigh
        )

        ValueView(
            inverseBackgroundColor, textStyle,
            Modifier.fillMaxHeight().weight(1f),
            state.ico2,
            alertState.capnoIco2TooLow || alertState.capnoIco2TooHigh
        )

        ValueView(
            inverseBackgroundColor, textStyle,
            Modifier.fillMaxHeight().weight(1f),
            state.respiratoryRate,
            alertState.capnoRespRateTooHigh || alertState.capnoRespRateTooLow
        )
    }
}



/**
 * Stacks the label on top, at labelsSize, over a value area that fills the rest of the column's
 * height through weight and centers the value in it.
 */
@Composable
private fun LabelAndValueView(
    textStyle: TextStyle,
    labelsSize: TextUnit,
    inverseBackgroundColor: Color,
    columnModifier: Modifier,
    label: String,
    value: String,
    showBadge: Boolean
) {
    Column(
        modifier = columnModifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            fontSize = labelsSize,
            style = textStyle.copy(lineHeight = labelsSize)
        )
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // The badge is 10 dp across and shifted 6 dp right and 6 dp up from its anchor, so it
            // sits at the value's top-right corner. When showBadge is false the badge lambda
            // composes nothing.
            BadgedBox(
                badge = {
                    if (showBadge)
                        Badge(
                            modifier = Modifier.size(10.dp).offset(x = 6.dp, y = (-6).dp),
                            containerColor = inverseBackgroundColor
                        )
                }
            ) {
                // With maxLines 1 the value never wraps, and StepBased auto-size picks the largest
                // font size, at most 67 sp, that fits the space it is given.
                BasicText(
                    text = value,
                    modifier = Modifier,
                    style = textStyle,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(
                        maxFontSize = 67.sp,
                    )
                )
            }
        }
    }
}

/**
 * The same badge and auto-sized value as LabelAndValueView, without a label. The caller's
 * boxModifier alone sets the size of the area the value is centered in.
 */
@Composable
private fun ValueView(
    inverseBackgroundColor: Color,
    textStyle: TextStyle,
    boxModifier: Modifier,
    value: String,
    showBadge: Boolean,
) {
    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.Center
    ) {
        BadgedBox(
            badge = {
                if (showBadge)
                    Badge(
                        modifier = Modifier.size(10.dp).offset(x = 6.dp, y = (-6).dp),
                        containerColor = inverseBackgroundColor
                    )
            }
        ) {
            BasicText(
                text = value,
                modifier = Modifier,
                style = textStyle,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    maxFontSize = 67.sp,
                )
            )
        }
    }
}

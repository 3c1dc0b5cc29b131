/*
 * Compose building blocks for an ECG morphology panel: duration values, amplitude values, an extra
 * integral-T value, an electrical-axis dial and DFA result cards. Every value row pairs a weighted
 * title with a fixed-width card from ElevatedCardToShowResults. Selectable rows add a
 * SelectorParameterPointView, whose colours animate when it is selected. None of these composables
 * keep selection state. Selection comes in as a Boolean, or as the current
 * EcgMorphologyManagingState compared with one enum constant per selector, and clicks only go out
 * through callbacks, so the caller must update that input before a highlight changes.
 */
package vet.inpulse.app.analysis.ecg.views.morphology.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HorizontalDistribute
import androidx.compose.material.icons.filled.VerticalDistribute
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.amplitude_mv
import zalnenex.app.generated.resources.duration_ms
import zalnenex.app.generated.resources.hearth
import zalnenex.app.generated.resources.hrv_dfa_error
import zalnenex.app.generated.resources.p_amplitude
import zalnenex.app.generated.resources.p_duration
import zalnenex.app.generated.resources.pq_interval
import zalnenex.app.generated.resources.pq_segment
import zalnenex.app.generated.resources.q_amplitude
import zalnenex.app.generated.resources.qrs_duration
import zalnenex.app.generated.resources.qt_interval
import zalnenex.app.generated.resources.qtc_interval
import zalnenex.app.generated.resources.r_amplitude
import zalnenex.app.generated.resources.s_amplitude
import zalnenex.app.generated.resources.st_elevation
import zalnenex.app.generated.resources.st_segment
import zalnenex.app.generated.resources.t_amplitude
import zalnenex.app.generated.resources.t_duration
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyManagingState
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.model.DFAResult
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shows eight duration values in one column, beside one selector stretched to the column's full
 * height. Each Float is rounded to the nearest Int before it is formatted: 87.5f becomes 88 and
 * 87.4f becomes 87. A null value stays null through the safe call, so the formatter receives null.
 * Values must not be NaN, because roundToInt throws IllegalArgumentException for NaN.
 */
@Composable
fun MorphologyDurationParametersView(
    modifier: Modifier = Modifier,
    pDurationValue: Float?,
    prIntervalValue: Float?,
    prSegmentValue: Float?,
    qrsDurationValue: Float?,
    qtIntervalValue: Float?,
    qtcIntervalValue: Float?,
    stSegmentValue: Float?,
    tDurationValue: Float?,
    isDurationPointsSelected: Boolean,
    onDurationPointsShowRequest: () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.duration_ms),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
        // IntrinsicSize.Min makes the Row as tall as its tallest child's minimum intrinsic height,
        // which here is the stack of eight rows. The selector's fillMaxHeight then stretches it to
        // match that stack instead of keeping its icon height.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weight is applied after the unweighted selector is measured, so the rows take
            // all remaining width and the selector keeps its icon-plus-padding width.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                MultipleParametersItemRow(
                    title = stringResource(Res.string.p_duration),
                    parameterValue = pDurationValue?.roundToInt().formatAsStringOrDashIfNull()
                )
                MultipleParametersItemRow(
                    title = stringResource(Res.string.pq_interval),
                    parameterValue = prIntervalValue?.roundToInt().formatAsStringOrDashIfNull()
                )
                MultipleParametersItemRow(
                    title = stringResource(Res.string.pq_segment),
                    parameterValue = prSegmentValue?.roundToInt().formatAsStringOrDashIfNull()
                )
                MultipleParametersItemRow(
                    title = stringResource(Res.string.qrs_duration),
                    parameterValue = qrsDurationValue?.roundToInt().formatAsStringOrDashIfNull()
                )
                MultipleParametersItemRow(
                    title = stringResource(Res.string.qt_interval),
                    parameterValue = qtIntervalValue?.roundToInt().formatAsStringOrDashIfNull()
                )
                MultipleParametersItemRow(
                    title = stringResource(Res.string.qtc_interval),
                    parameterValue = qtcIntervalValue?.roundToInt().formatAsStringOrDashIfNull()
                )
                MultipleParametersItemRow(
                    title = stringResource(Res.string.st_segment),
                    parameterValue = stSegmentValue?.roundToInt().formatAsStringOrDashIfNull()
                )
                MultipleParametersItemRow(
                    title = stringResource(Res.string.t_duration),
                    parameterValue = tDurationValue?.roundToInt().formatAsStringOrDashIfNull()
                )
            }
            // A single selector stands for all eight durations. Clicking it only invokes the
            // callback, and it lights up only when the caller passes isDurationPointsSelected =
            // true.
            SelectorParameterPointView(
                icon = Icons.Default.HorizontalDistribute,
                isSelected = isDurationPointsSelected,
                onClick = onDurationPointsShowRequest,
            )
        }
    }
}

/**
 * Each selector in this view lights up only when managingState equals its own constant. A null
 * managingState matches none of them, so nothing is highlighted. A click reports that selector's
 * constant even when it is already selected, so any toggling off has to happen in the caller's
 * onManagingStateChanged.
 */
@Composable
fun MorphologyAmplitudesParametersView(
    modifier: Modifier = Modifier,
    pAmplitudeValue: Float?,
    qAmplitudeValue: Float?,
    rAmplitudeValue: Float?,
    sAmplitudeValue: Float?,
    tAmplitudeValue: Float?,
    stElevationValue: Float?,
    managingState: EcgMorphologyManagingState?,
    onManagingStateChanged: (EcgMorphologyManagingState) -> Unit,
) {
    // Used as the precision argument of every amplitude formatter call in this view, so all
    // amplitude cards are formatted the same way.
    val precision = 2
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.amplitude_mv),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
        // P, T and ST elevation each have their own selector row. Q, R and S share the single
        // PARAMETER_AMP_QRS selector in the Row below. That gives four selectors in all, one for
        // each of four enum constants.
        AmplitudeParameterRow(
            modifier = Modifier,
            title = stringResource(Res.string.p_amplitude),
            parameterValue = pAmplitudeValue.formatAsStringOrDashIfNull(precision),
            isSelected = managingState == EcgMorphologyManagingState.PARAMETER_AMP_P,
            onPointsShowRequest = { onManagingStateChanged(EcgMorphologyManagingState.PARAMETER_AMP_P) },
        )
        // Same intrinsic-height layout as the duration view, so the shared QRS selector spans all
        // three of the Q, R and S rows.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                MultipleParametersItemRow(
                    title = stringResource(Res.string.q_amplitude),
                    parameterValue = qAmplitudeValue.formatAsStringOrDashIfNull(precision)
                )
                MultipleParametersItemRow(
                    title = stringResource(Res.string.r_amplitude),
                    parameterValue = rAmplitudeValue.formatAsStringOrDashIfNull(precision)
                )
                MultipleParametersItemRow(
                    title = stringResource(Res.string.s_amplitude),
                    parameterValue = sAmplitudeValue.formatAsStringOrDashIfNull(precision)
                )
            }
            SelectorParameterPointView(
                icon = Icons.Default.VerticalDistribute,
                isSelected = managingState == EcgMorphologyManagingState.PARAMETER_AMP_QRS,
                onClick = { onManagingStateChanged(EcgMorphologyManagingState.PARAMETER_AMP_QRS) },
            )
        }
        AmplitudeParameterRow(
            modifier = Modifier,
            title = stringResource(Res.string.t_amplitude),
            parameterValue = tAmplitudeValue.formatAsStringOrDashIfNull(precision),
            isSelected = managingState == EcgMorphologyManagingState.PARAMETER_AMP_T,
            onPointsShowRequest = { onManagingStateChanged(EcgMorphologyManagingState.PARAMETER_AMP_T) },
        )
        AmplitudeParameterRow(
            modifier = Modifier,
            title = stringResource(Res.string.st_elevation),
            parameterValue = stElevationValue.formatAsStringOrDashIfNull(precision),
            isSelected = managingState == EcgMorphologyManagingState.PARAMETER_GAP_ST,
            onPointsShowRequest = { onManagingStateChanged(EcgMorphologyManagingState.PARAMETER_GAP_ST) },
        )
    }
}

/**
 * Shows one value with its own selector, using the same precision as the amplitude view and a
 * Boolean for selection instead of the managing-state enum.
 */
@Composable
fun MorphologyExtraParameterView(
    modifier: Modifier = Modifier,
    integralTValue: Float?,
    isIntegralTPointSelected: Boolean,
    onIntegralTPointShowRequest: () -> Unit,
) {
    val precision = 2
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Extra",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
        ExtraParameterRow(
            modifier = Modifier,
            title = "Integral T (mV.ms)",
            parameterValue = integralTValue.formatAsStringOrDashIfNull(precision),
            isSelected = isIntegralTPointSelected,
            onPointsShowRequest = onIntegralTPointShowRequest,
        )
    }
}

/**
 * The heart icon and the 70dp canvas are stacked centred in the Box, so the axis lines are drawn
 * over the icon. Inside the canvas, two grey lines cross at the centre and a red line is rotated
 * clockwise by value degrees around the canvas centre. The red line points right at 0 degrees and
 * straight down at 90, because screen y grows downward. A null value draws the line at 0 degrees.
 */
@Composable
fun AxisHeartView(
    modifier: Modifier = Modifier,
    value: Float?,
) {
    Box(
        modifier = modifier, contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(Res.drawable.hearth),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
        Canvas(
            modifier = Modifier.size(70.dp),
            onDraw = {
                val lineSize = min(size.width, size.height)
                // Horizontal and vertical reference axes
                drawLine(
                    color = Color.Gray.copy(alpha = 0.8f),
                    start = Offset(0.dp.toPx(), lineSize / 2),
                    end = Offset(lineSize, lineSize / 2),
                    strokeWidth = 1.dp.toPx()
                )
                drawLine(
                    color = Color.Gray.copy(alpha = 0.8f),
                    start = Offset(lineSize / 2, 0f),
                    end = Offset(lineSize / 2, lineSize),
                    strokeWidth = 1.dp.toPx()
                )
                // Axis line rotated by the given angle in degrees around the center
                rotate(
                    degrees = value ?: 0f,
                    pivot = center
                ) {
                    // The red line runs from the centre to the right edge, so its length is half
                    // of lineSize. On the 70dp canvas that is 35dp. The fixed square size makes
                    // the pivot point and (lineSize / 2, lineSize / 2) the same point.
                    drawLine(
                        color = Color.Red,
                        start = Offset(lineSize / 2, lineSize / 2),
                        end = Offset(lineSize, lineSize / 2),
                        strokeWidth = 1.5f.dp.toPx()
                    )
                }
            }
        )
    }
}

/**
 * requiredWidth forces exactly width (75dp by default) even if the parent allows less or more,
 * which keeps value cards aligned in a column across rows. Text longer than the card is cut to one
 * line with an ellipsis. The colours start from the default elevated-card colours and replace only
 * the container and content colours.
 */
@Composable
fun ElevatedCardToShowResults(
    modifier: Modifier = Modifier,
    text: String,
    width: Dp = 75.dp,
    containerColor: Color = MaterialTheme.colorScheme.primaryContainer,
    contentColor: Color = MaterialTheme.colorScheme.onPrimaryContainer,
) {
    ElevatedCard(
        modifier = modifier.requiredWidth(width),
        colors = CardDefaults.elevatedCardColors().copy(
            containerColor = containerColor,
            contentColor = contentColor
        ),
        elevation = CardDefaults.elevatedCardElevation(
            defaultElevation = 2.dp,
        ),
    ) {
        Text(
            modifier = Modifier
                .padding(4.dp)
                .align(Alignment.CenterHorizontally),
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Chooses the card content from the DFAResult type. Success shows its value formatted with
 * precision. DataIsShortForThisScale shows "-" inside a tooltip whose description is the
 * hrv_dfa_error string formatted with minDataSize. Null shows a plain "-" card. minDataSize is
 * read only in the short-data branch.
 */
@Composable
fun ElevatedCardToShowDFAValues(
    modifier: Modifier = Modifier,
    dfaResult: DFAResult?,
    minDataSize: Int,
    precision: Int,
    width: Dp = 75.dp,
    containerColor: Color = MaterialTheme.colorScheme.primaryContainer,
    contentColor: Color = MaterialTheme.colorScheme.onPrimaryContainer,
) {
    when (dfaResult) {
        is DFAResult.Success -> ElevatedCardToShowResults(
            modifier = modifier,
            text = dfaResult.value.formatAsStringOrDashIfNull(precision),
            width = width,
            containerColor = containerColor,
            contentColor = contentColor
        )
        is DFAResult.Error.DataIsShortForThisScale -> ElevatedCard(
            modifier = modifier.requiredWidth(width),
            colors = CardDefaults.elevatedCardColors().copy(
                containerColor = containerColor, contentColor = contentColor
            ),
            elevation = CardDefaults.elevatedCardElevation(
                defaultElevation = 2.dp,
            ),
        ) {
            InpTooltipView(
                modifier = Modifier,
                contentDescription = stringResource(Res.string.hrv_dfa_error, minDataSize)
            ) {
                Text(
                    modifier = Modifier.padding(4.dp),
                    text = "-",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        null -> ElevatedCardToShowResults(
            modifier = modifier,
            text = "-",
            width = width,
            containerColor = containerColor,
            contentColor = contentColor,
        )
    }
}

@Composable
fun SelectorParameterPointView(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // animateColorAsState animates from the current colour to the new target whenever isSelected
    // changes. The background and the icon tint switch together, so the icon stays in its matching
    // on-colour during the transition.
    val backgroundColor by animateColorAsState(
        targetValue = if (isSelected) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.surfaceVariant
    )
    val foregroundColor by animateColorAsState(
        targetValue = if (isSelected) MaterialTheme.colorScheme.onPrimary
        else MaterialTheme.colorScheme.onSurfaceVariant
    )
    // Clipping comes first, so the background and the click ripple stay inside the medium shape.
    // fillMaxHeight makes the box as tall as the parent allows; in the rows using
    // height(IntrinsicSize.Min) that is the height of its siblings.
    Box(
        modifier = modifier
            .clip(MaterialTheme.shapes.medium)
            .shadow(
                elevation = 1.dp,
                shape = MaterialTheme.shapes.medium
            )
            .background(color = backgroundColor)
            .fillMaxHeight()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // With 18dp icon size and 8dp horizontal and 4dp vertical padding, the selector is 34dp
        // wide and at least 26dp tall.
        Icon(
            modifier = Modifier
                .padding(vertical = 4.dp, horizontal = 8.dp)
                .size(18.dp),
            imageVector = icon,
            tint = foregroundColor,
            contentDescription = null,
        )
    }
}

/**
 * The title's weight takes all width left after the fixed-width card, so SpaceBetween has no free
 * space to distribute and the card sits at the right edge.
 */
@Composable
private fun MultipleParametersItemRow(
    modifier: Modifier = Modifier,
    title: String,
    parameterValue: String,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            modifier = Modifier.weight(1f),
            text = title,
            style = MaterialTheme.typography.bodyMedium,
        )
        ElevatedCardToShowResults(text = parameterValue)
    }
}

/**
 * height(IntrinsicSize.Min) together with the card's fillMaxHeight gives the value card and the
 * selector the same height as the tallest item in the row.
 */
@Composable
private fun AmplitudeParameterRow(
    modifier: Modifier,
    title: String,
    parameterValue: String,
    isSelected: Boolean,
    onPointsShowRequest: () -> Unit,
) {
    Row(
        modifier = modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            modifier = Modifier.weight(1f),
            text = title,
            style = MaterialTheme.typography.bodyMedium,
        )
        ElevatedCardToShowResults(
            modifier = Modifier.fillMaxHeight(),
            text = parameterValue
        )
        SelectorParameterPointView(
            icon = Icons.Default.VerticalDistribute,
            isSelected = isSelected,
            onClick = onPointsShowRequest
        )
    }
}

/**
 * Same layout as AmplitudeParameterRow, except that it has no intrinsic height and no
 * fillMaxHeight on the card. The card and the selector are therefore sized independently and only
 * centred vertically.
 */
@Composable
private fun ExtraParameterRow(
    modifier: Modifier,
    title: String,
    parameterValue: String,
    isSelected: Boolean,
    onPointsShowRequest: () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            modifier = Modifier.weight(1f),
            text = title,
            style = MaterialTheme.typography.bodyMedium,
        )
        ElevatedCardToShowResults(text = parameterValue)
        SelectorParameterPointView(
            icon = Icons.Default.VerticalDistribute,
            isSelected = isSelected,
            onClick = onPointsShowRequest
        )
    }
}

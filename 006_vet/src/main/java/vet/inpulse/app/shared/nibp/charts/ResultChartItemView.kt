/*
 * Shows one NIBP measurement as a selectable card in a list of result charts. ResultChartItemView
 * picks what to draw from the variant of NibpMeasurementChartData: a loaded oscillometry chart
 * with an info overlay, a spinner while loading, or a no-charts message. ResultChartInfo builds
 * the overlay as a column of icon-and-text rows through NibpResultInfoIconAndText, and adds timing
 * and slope rows only in experimental mode. Selection state comes from the caller: the card only
 * animates its border and tint from isSelected, and a click reports the item's resultId back.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.automirrored.outlined.TrendingDown
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.no_charts_available

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.koin.compose.koinInject

import vet.inpulse.app.LocalAppFlags
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpMeasurementSummary
import vet.inpulse.core.models.record_data.PulsePerMinute
import vet.inpulse.core.models.repository.StringsRepository

/**
 * The star shows only when showFavoriteIndicator and isFavorite are both true. A click does not
 * change isSelected here; the caller must pass the new value back for the highlight to change.
 */
@Composable
fun ResultChartItemView(
    modifier: Modifier,
    item: NibpMeasurementChartData,
    isSelected: Boolean,
    isFavorite: Boolean,
    showFavoriteIndicator: Boolean,
    onSelectedMeasurement: (Uuid)->Unit
) {
    // Resolved from Koin on each composition, and used only to turn the loaded item's
    // measurementTime into display text.
    val stringsRepository = koinInject<StringsRepository>()

    // Color and alpha animate separately. The border uses the color at selectionAlpha, so an
    // unselected card gets alpha 0 and no visible border, even while the color moves toward
    // background.
    val selectedColor by animateColorAsState(
        if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.background
    )
    // The container uses this alpha times 0.2. A selected card (alpha 1.0) is tinted with the
    // animated color at 0.2 alpha, and an unselected one ends at 0.
    val selectionAlpha = animateFloatAsState(
        targetValue = if (isSelected) 1.0f else 0.0f,
    )
    val acquisitionColors = acquisitionColorsStyle.current
    // The clip comes before border and clickable, so the click ripple stays inside the rounded
    // shape.
    Card(
        modifier = modifier
            .clip(MaterialTheme.shapes.medium)
            .border(
                width = 2.dp,
                color = selectedColor.copy(selectionAlpha.value),
                shape = MaterialTheme.shapes.medium
            )
            .clickable {
                // Only the id is sent; the item's data stays with the caller.
                onSelectedMeasurement(item.resultId)
            },
        colors = CardDefaults.cardColors().copy(
            containerColor = selectedColor.copy(alpha = selectionAlpha.value * 0.2f)
        ),
    ) {
        Box(
        ) {
            when(item) {
                is NibpMeasurementChartData.Loaded -> {
                    // The chart is drawn first and fills the width, so the info overlay declared
                    // after it sits on top inside the same Box.
                    NibpOscillometryChart(
                        data = item.chartData,
                        summary = item.summary,
                        isInPiPMode = false,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // At 0.6 alpha on a surface background, the chart shows through the overlay.
                    // isFavorite and showFavoriteIndicator are not passed, so they default to
                    // false and the overlay's own star stays hidden; the card draws its own star
                    // at TopStart below.
                    ResultChartInfo(
                        modifier = Modifier
                            .padding(top = 2.dp, end = 2.dp)
                            .alpha(0.6f)
                            .clip(MaterialTheme.shapes.medium)
                            .background(MaterialTheme.colorScheme.surface)
                            .align(Alignment.TopEnd),
                        measurementTime = stringsRepository.getTime(item.measurementTime),
                        bloodPressures = item.bloodPressures,
                        pulsePerMinute = item.pulsePerMinute,
                        procedureDuration = item.chartData.procedureDuration,
                        deflationDuration = item.chartData.deflationDuration,
                        meanSlope = item.chartData.meanSlope
                    )
                    // Tinted with the NIBP acquisition color and placed in the corner opposite the
                    // overlay.
                    if (showFavoriteIndicator && isFavorite) {
                        Icon(
                            imageVector = Icons.Filled.Star,
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(start = 2.dp, top = 2.dp),
                            tint = acquisitionColors.nibp
                        )
                    }
                }
                is NibpMeasurementChartData.Loading -> {
                    // fillMaxSize centres the spinner in whatever size the caller's modifier gives
                    // the card, for example the 160.dp height in the preview.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(48.dp),
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                is NibpMeasurementChartData.NoData -> {
                    // Same centring as the loading state; the text comes from the shared string
                    // resources.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(Res.string.no_charts_available),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One row of the overlay. The icon lambda runs with a RowScope receiver, so callers can use row
 * modifiers. Every text uses the acquisition colors' temperature entry, whatever the value shows.
 */
@Composable
fun NibpResultInfoIconAndText(
    text: String,
    icon: @Composable RowScope.() -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Text(
            text = text,
            color = acquisitionColorsStyle.current.temperature,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * isFavorite and showFavoriteIndicator default to false, so callers that leave them out get no
 * star row.
 */
@Composable
fun ResultChartInfo(
    modifier: Modifier = Modifier,
    measurementTime: String,
    bloodPressures: BloodPressures,
    pulsePerMinute: PulsePerMinute?,
    procedureDuration: Duration,
    deflationDuration: Duration,
    meanSlope: Float?,
    isFavorite: Boolean = false,
    showFavoriteIndicator: Boolean = false,
) {
    Box(
        modifier = modifier,
    ) {
        // The 8.dp padding inside the passed modifier keeps the rows clear of the clipped
        // background's edges.
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            NibpResultInfoIconAndText(measurementTime) {
                Icon(
                    imageVector = Icons.Outlined.Schedule,
                    contentDescription = null,
                )
            }
            // Builds "systolic / diastolic (mean)" from the raw values; the preview's numbers
            // would give "122 / 67 (90)".
            NibpResultInfoIconAndText("${bloodPressures.systolic.value} / ${bloodPressures.diastolic.value} (${bloodPressures.mean.value})") {
                Icon(
                    imageVector = Icons.Outlined.MonitorHeart,
                    contentDescription = null,
                )
            }
            // A null pulse drops the row entirely instead of showing an empty value.
            if (pulsePerMinute != null) {
                NibpResultInfoIconAndText("${pulsePerMinute.bpm} bpm") {
                    Icon(
                        imageVector = Icons.Outlined.FavoriteBorder,
                        contentDescription = null,
                    )
                }
            }
            // The flag is read from a composition local, so all three rows below appear or vanish
            // together when it changes.
            if (LocalAppFlags.current.experimentalMode) {
                // With DurationUnit.SECONDS and no decimals argument, the time is rounded to whole
                // seconds, so 12.4 seconds shows as "12s".
                NibpResultInfoIconAndText(procedureDuration.toString(DurationUnit.SECONDS)) {
                    Icon(
                        imageVector = Icons.Outlined.Timer,
                        contentDescription = null,
                    )
                }
                NibpResultInfoIconAndText(deflationDuration.toString(DurationUnit.SECONDS)) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.TrendingDown,
                        contentDescription = null,
                    )
                }
                // 1 is passed to the shared helper as the formatting argument; null values are
                // left to that helper.
                NibpResultInfoIconAndText(meanSlope.formatAsStringOrDashIfNull(1)) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.ShowChart,
                        contentDescription = null,
                    )
                }
            }
            // The star uses a fixed gold tint in either state, filled when isFavorite and outlined
            // otherwise.
            if (showFavoriteIndicator) {
                Icon(
                    imageVector = if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarOutline,
                    contentDescription = null,
                    tint = Color(0xFFFFD700),
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}

/**
 * Preview with the NoData variant, so only the centred message renders; the summary values are
 * just there to build the item.
 */
@Preview
@Composable
fun ResultChartItemViewPreview() {
    AppTheme {
        ResultChartItemView(
            modifier = Modifier.fillMaxWidth().height(160.dp),
            item = NibpMeasurementChartData.NoData(
                resultId = Uuid.random(),
                summary = NibpMeasurementSummary(
                    measurementTime = 0L,
                    bloodPressures = BloodPressures(
                        systolic = BloodPressure.Systolic(122),
                        diastolic = BloodPressure.Diastolic(67),
                        mean = BloodPressure.Mean(90),
                    ),
                    pulsePerMinute = PulsePerMinute(120),
                ),
                isFavorite = false,
            ),
            isSelected = false,
            isFavorite = false,
            showFavoriteIndicator = false,
            onSelectedMeasurement = {},
        )
    }
}

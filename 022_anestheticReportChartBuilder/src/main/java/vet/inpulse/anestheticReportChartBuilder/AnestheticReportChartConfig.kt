package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

/**
 * Global configuration for the anesthetic report chart.
 *
 * This data class groups all customization options for the chart.
 *
 * @property colors Color configurations for all chart elements
 * @property typography Typography styles for text elements
 * @property dimensions Size and spacing configurations
 * @property shapes Shape configurations for visual elements
 * @property icons Icon configurations for event types
 * @property defaultAnimation Default animation specification
 * @property temperatureLegendLabel Optional custom label for the temperature legend
 */
data class AnestheticReportChartConfig(
    val colors: AnestheticReportChartColors,
    val typography: AnestheticReportChartTypography,
    val dimensions: AnestheticReportChartDimensions,
    val shapes: AnestheticReportChartShapes,
    val icons: AnestheticReportChartIcons,
    val defaultAnimation: AnimationSpec<Float>,
    val temperatureLegendLabel: String? = null
) {
    companion object {
        /**
         * Creates a configuration with default values.
         *
         * @return Configuration instance with default values
         */
        @Composable
        fun default(): AnestheticReportChartConfig {
            // A zero-millisecond tween makes the default animation finish at once, so chart values
            // appear at their final state; the easing curve has no visible effect until a longer
            // duration is supplied.
            return AnestheticReportChartConfig(
                colors = AnestheticReportChartColors.default(),
                typography = AnestheticReportChartTypography.default(),
                dimensions = AnestheticReportChartDimensions.default(),
                shapes = AnestheticReportChartShapes.default(),
                icons = AnestheticReportChartIcons.default(),
                defaultAnimation = tween(
                    durationMillis = 0,
                    easing = FastOutLinearInEasing
                )
            )
        }
    }
}

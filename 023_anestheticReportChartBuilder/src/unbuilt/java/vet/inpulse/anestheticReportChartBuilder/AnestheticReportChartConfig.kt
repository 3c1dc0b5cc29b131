/*
 * Bundles colors, typography, dimensions, shapes, icons and a default float animation into one
 * configuration for the anesthetic report chart. default() builds each part through its own
 * composable default(), so it is usable only inside composition.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

data class AnestheticReportChartConfig(
    val colors: AnestheticReportChartColors,
    val typography: AnestheticReportChartTypography,
    val dimensions: AnestheticReportChartDimensions,
    val shapes: AnestheticReportChartShapes,
    val icons: AnestheticReportChartIcons,
    val defaultAnimation: AnimationSpec<Float>,
) {
    companion object {
        /**
         * The default animation is a zero-millisecond tween, so values jump straight to their
         * target and the easing has no visible effect.
         */
        @Composable
        fun default() = AnestheticReportChartConfig(
            colors = AnestheticReportChartColors.default(),
            typography = AnestheticReportChartTypography.default(),
            dimensions = AnestheticReportChartDimensions.default(),
            shapes = AnestheticReportChartShapes.default(),
            icons = AnestheticReportChartIcons.default(),
            defaultAnimation = tween(
                durationMillis = 0,
                easing = FastOutLinearInEasing,
            )
        )
    }
}

// Stand-in for koalaplot-core's AreaPlot2, which koalaplot-core 0.9.0 (the newest on Maven Central)
// lacks. Written from the program's calls; it hands on to 0.9.0's own AreaPlot.
package io.github.koalaplot.core.line

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.koalaplot.core.style.AreaStyle
import io.github.koalaplot.core.style.KoalaPlotTheme
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.util.HoverableElementAreaScope
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYGraphScope

/**
 * Fills the area between [data] and [areaBaseline] with [areaStyle], drawing the line with
 * [lineStyle] and a [symbol] at each point.
 */
@Composable
fun <X, Y> XYGraphScope<X, Y>.AreaPlot2(
    data: List<Point<X, Y>>,
    areaBaseline: AreaBaseline<X, Y>,
    areaStyle: AreaStyle,
    modifier: Modifier = Modifier,
    lineStyle: LineStyle? = null,
    symbol: (@Composable HoverableElementAreaScope.(Point<X, Y>) -> Unit)? = null,
    animationSpec: AnimationSpec<Float> = KoalaPlotTheme.animationSpec,
) {
    AreaPlot(data, areaBaseline, areaStyle, modifier, lineStyle, symbol, animationSpec)
}

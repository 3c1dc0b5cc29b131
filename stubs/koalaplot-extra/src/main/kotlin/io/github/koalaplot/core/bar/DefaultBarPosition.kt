// Stand-in for koalaplot-core's DefaultBarPosition, which koalaplot-core 0.9.0 (the newest on Maven
// Central) lacks. Written from the program's calls; it hands on to 0.9.0's DefaultVerticalBarPosition.
package io.github.koalaplot.core.bar

/**
 * A bar spanning [yMin] to [yMax], as taken by 0.9.0's DefaultVerticalBarPlotEntry.
 */
fun <Y> DefaultBarPosition(yMin: Y, yMax: Y): VerticalBarPosition<Y> = DefaultVerticalBarPosition(yMin, yMax)

/*
 * Opens a desktop window that shows the oscillometry chart preview.
 */
package test.ui.shared.charts.nibp

import androidx.compose.ui.window.singleWindowApplication

fun main() = singleWindowApplication { NibpOscilometryChartPreview() }

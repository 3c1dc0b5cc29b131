/*
 * Lets a composable function sit in the chart layout as a KrafiksChart. It only stores the
 * position, size, label and visibility that the layout assigns, and the content lambda gets this
 * chart as its argument.
 */
package vet.inpulse.krafiks

import androidx.compose.runtime.Composable

class ComposeChart(val content: @Composable (ComposeChart) -> Unit) : KrafiksChart {
	override var posX: Float = 0f
	override var posY: Float = 0f
	override var sizeX: Float = 0f
	override var sizeY: Float = 0f
	override var label: WaveformLabel? = WaveformLabel("")
	override var visible = true
	override fun setPosition(x: Float, y: Float) {
		posX = x
		posY = y
	}
	override fun setSize(width: Float, height: Float) {
		sizeX = width
		sizeY = height
	}
}

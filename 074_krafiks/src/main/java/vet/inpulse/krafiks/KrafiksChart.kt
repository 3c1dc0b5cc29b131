/*
 * Declares the position, size, label and visibility that every chart in the layout exposes.
 */
package vet.inpulse.krafiks

sealed interface KrafiksChart {
	var posX: Float
	var posY: Float
	var sizeX: Float
	var sizeY: Float
	fun setPosition(x: Float, y: Float)
	fun setSize(width: Float, height: Float)
	var label: WaveformLabel?
	var visible: Boolean
}

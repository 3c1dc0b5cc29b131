/*
 * Holds a serializable two-dimensional point as float x and y values.
 */
package vet.inpulse.core.pdfBuilder.typst.models

import kotlinx.serialization.Serializable

@Serializable
data class Coordinate(val x: Float, val y: Float)

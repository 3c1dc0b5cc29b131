/*
 * Pairs a lead name with a circular float buffer of its samples.
 */
package vet.inpulse.app.shared.data

import vet.inpulse.krafiks.CircularFloatArray

data class OnlineEcgChartData(
    val leadName: String,
    val data: CircularFloatArray,
)

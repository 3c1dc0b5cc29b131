/*
 * Distinguishes the chart's three sources: live, history, or one reviewed result by id.
 */
package vet.inpulse.app.shared.nibp.viewModels

import kotlin.uuid.Uuid

sealed interface NibpChartModeSource {
  data object Online : NibpChartModeSource

  data object History : NibpChartModeSource

  data class Review(val resultId: Uuid) : NibpChartModeSource
}

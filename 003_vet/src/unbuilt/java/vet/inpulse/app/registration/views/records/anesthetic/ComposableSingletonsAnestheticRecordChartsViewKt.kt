/*
 * Holds a composable lambda that shows AnestheticRecordChartsView with no arguments.
 */
package vet.inpulse.app.registration.views.records.anesthetic

import androidx.compose.runtime.Composable

val anestheticRecordChartsViewContent: @Composable () -> Unit = @Composable {
    AnestheticRecordChartsView()
}

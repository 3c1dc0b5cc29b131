/*
 * Turns a temperature module's sample stream into the display strings of the temperature box,
 * converting to Fahrenheit when the selected unit calls for it, and clears the box once collection
 * stops for any reason.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.update
import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNullOrZero
import vet.inpulse.app.shared.utils.resolveUseFahrenheit
import vet.inpulse.core.acquisition.modules.TemperatureAcquisitionControllerModule
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.core.models.utils.celsiusDeltaToFahrenheitDelta
import vet.inpulse.core.models.utils.celsiusToFahrenheit
import vet.inpulse.miroza.core.device.data.TemperatureData

/**
 * Temperature acquisition pipeline:
 * module temperature stream → temperature unit preference → formatted box state → reset on end.
 */
internal suspend fun MonitorAcquisitionDeviceViewModel.collectTemperature(
    module: TemperatureAcquisitionControllerModule,
) {
    try {
        // The block receives a temperature sample together with the selected unit, so a unit
        // change alone also reformats the box.
        combineAndCollect(
            module.temperatureSampleStream,
            preferences.selectedTemperatureUnit,
        ) { data: TemperatureData, unit: TemperatureUnit ->
            val fahrenheit = resolveUseFahrenheit(unit)
            val unitSuffix = if (fahrenheit) "°F" else "°C"

            val t1 = if (fahrenheit) data.t1?.celsiusToFahrenheit() else data.t1
            val t2 = if (fahrenheit) data.t2?.celsiusToFahrenheit() else data.t2
            // A difference converts by scale only: a 2 °C delta gives 3.6 °F, whereas 2 °C as a
            // reading gives 35.6 °F.
            val delta = if (fahrenheit) data.delta?.celsiusDeltaToFahrenheitDelta() else data.delta

            // Copying keeps any other fields of the state as they were.
            temperatureBoxState.update { state ->
                state.copy(
                    t1 = t1.formatAsStringOrDashIfNullOrZero(),
                    t2 = t2.formatAsStringOrDashIfNullOrZero(),
                    delta = delta.formatAsStringOrDashIfNullOrZero(),
                    unit = unitSuffix,
                )
            }
        }
    } finally {
        // Runs on normal end, error or cancellation, so stale readings never stay shown.
        temperatureBoxState.update { TemperatureBoxState.empty() }
    }
}

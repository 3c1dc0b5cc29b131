/*
 * Persists the display order of chart types as a comma-joined string of enum names and the shown
 * chart types as a string set, mapping names back to MonitorAcquisitionChartType on read;
 * implementers publish both as StateFlows and write them through the setters or
 * updateChartSettings.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.preferences.AppPreferencesKeys
import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType

internal interface ChartPrioritiesPreference {
    val chartPriorities: StateFlow<List<MonitorAcquisitionChartType>>
    val enabledChartTypes: StateFlow<Set<MonitorAcquisitionChartType>>

    fun setChartPriorities(priorities: List<MonitorAcquisitionChartType>)
    fun setEnabledChartTypes(enabledTypes: Set<MonitorAcquisitionChartType>)
    fun updateChartSettings(
        priorities: List<MonitorAcquisitionChartType>,
        enabledTypes: Set<MonitorAcquisitionChartType>
    )

    val Preferences.chartPriorities: List<MonitorAcquisitionChartType>
        get() {
            val savedOrder = this[AppPreferencesKeys.chartPriorities]

            return when {
                // Missing or empty text gives every type in declaration order; otherwise only the
                // listed types come back, in stored order, and types never saved are not appended,
                // so the list can be shorter than entries.
                savedOrder.isNullOrEmpty() -> MonitorAcquisitionChartType.entries
                // Names that no longer match a chart type are skipped
                else -> savedOrder.split(',').mapNotNull { name ->
                    try {
                        MonitorAcquisitionChartType.valueOf(name)
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                }
            }
        }

    /**
     * Joined with commas and no spaces to match the split in the reader; an empty list stores an
     * empty string, which reads back as every type.
     */
    fun MutablePreferences.setChartPriorities(priorities: List<MonitorAcquisitionChartType>) {
        this[AppPreferencesKeys.chartPriorities] =
            priorities.joinToString(separator = ",") { it.name }
    }

    /**
     * Stored as the set of enum names under the chart display key; nothing stored means every
     * chart type is shown, and names that no longer match a chart type are skipped.
     */
    val Preferences.enabledChartTypes: Set<MonitorAcquisitionChartType>
        get() = this[AppPreferencesKeys.chartDisplay]
            ?.mapNotNull { name ->
                try {
                    MonitorAcquisitionChartType.valueOf(name)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
            ?.toSet()
            ?: MonitorAcquisitionChartType.entries.toSet()

    /**
     * An empty set is stored as an empty set, which reads back as no types shown, unlike an empty
     * priority list, which reads back as all types.
     */
    fun MutablePreferences.setEnabledChartTypes(enabledTypes: Set<MonitorAcquisitionChartType>) {
        this[AppPreferencesKeys.chartDisplay] = enabledTypes.map { it.name }.toSet()
    }
}

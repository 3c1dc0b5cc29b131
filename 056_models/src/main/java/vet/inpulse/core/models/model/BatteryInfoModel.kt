/*
 * Immutable battery snapshot; the temperature field is nullable, so readers must handle its
 * absence.
 */
package vet.inpulse.core.models.model

data class BatteryInfoModel(
    val charge: Int,
    val isCharging: Boolean,
    val durationInMinutes: Int,
    val tempKelvinTimes10: Int?
)

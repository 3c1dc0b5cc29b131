/*
 * Declares the two temperature scales, Celsius and Fahrenheit, as enum constants.
 */
package vet.inpulse.core.models.report.anesthetic_record

enum class TemperatureUnit {
    CELSIUS,
    FAHRENHEIT
}

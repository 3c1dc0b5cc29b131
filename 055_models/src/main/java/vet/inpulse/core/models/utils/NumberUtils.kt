/*
 * Converts Celsius temperatures and temperature differences (no 32° offset) to Fahrenheit.
 */
package vet.inpulse.core.models.utils

fun Float.celsiusToFahrenheit() = this * 9f / 5f + 32f

fun Float.celsiusDeltaToFahrenheitDelta() = this * 9f / 5f

/*
 * Pairs a mean value with a variance that may be null.
 */
package vet.inpulse.core.models.record_data

data class BloodPressureResult(val mean: Float, val variance: Float?)

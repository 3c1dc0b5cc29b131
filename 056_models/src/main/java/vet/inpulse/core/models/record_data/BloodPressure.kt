/*
 * Models systolic, mean and diastolic blood pressure as serializable Int wrappers that share one
 * ordering.
 */
package vet.inpulse.core.models.record_data

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

sealed interface BloodPressure : Comparable<BloodPressure> {
    val value: Int

    /**
     * Ignores the kind, so Systolic(120) and Diastolic(120) compare as equal.
     */
    override fun compareTo(other: BloodPressure) = value.compareTo(other.value)


    @Serializable
    @JvmInline
    value class Systolic(override val value: Int) : BloodPressure

    @Serializable
    @JvmInline
    value class Mean(override val value: Int) : BloodPressure

    @Serializable
    @JvmInline
    value class Diastolic(override val value: Int) : BloodPressure
}

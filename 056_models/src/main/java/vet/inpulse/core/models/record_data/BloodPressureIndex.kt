/*
 * Types blood pressure readings as systolic, mean or diastolic integers that serialize and sort by
 * their raw value.
 */
package vet.inpulse.core.models.record_data

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

sealed interface BloodPressureIndex : Comparable<BloodPressureIndex> {
    val value: Int

    @Serializable @JvmInline value class Systolic(override val value: Int) : BloodPressureIndex
    @Serializable @JvmInline value class Mean(override val value: Int) : BloodPressureIndex
    @Serializable @JvmInline value class Diastolic(override val value: Int) : BloodPressureIndex

    /**
     * Kind is ignored, so Systolic(80) and Diastolic(80) compare as equal.
     */
    override fun compareTo(other: BloodPressureIndex): Int {
        return value.compareTo(other.value)
    }
}

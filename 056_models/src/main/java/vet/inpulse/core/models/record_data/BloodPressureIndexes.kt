package vet.inpulse.core.models.record_data

import kotlinx.serialization.Serializable

@Serializable
data class BloodPressureIndexes(
    val systolic: BloodPressureIndex.Systolic,
    val mean: BloodPressureIndex.Mean,
    val diastolic: BloodPressureIndex.Diastolic,
) {

    /**
     * This method is used to check if the blood pressure values indexes are valid:
     * all non-negative and each one at least [MINIMUM_SAMPLE_DIFFERENCE] samples
     * before the next (systolic, then mean, then diastolic).
     */
    fun isValid(): Boolean {
        if (systolic.value < 0 || mean.value < 0 || diastolic.value < 0) return false

        // A gap of exactly 100 passes: systolic 50 needs mean at least 150, then diastolic at
        // least 250.
        if (systolic.value + MINIMUM_SAMPLE_DIFFERENCE > mean.value) return false
        if (mean.value + MINIMUM_SAMPLE_DIFFERENCE > diastolic.value) return false

        return true
    }

    companion object {
        /**
         * Counted in samples, not in time units.
         */
        private const val MINIMUM_SAMPLE_DIFFERENCE = 100
    }
}

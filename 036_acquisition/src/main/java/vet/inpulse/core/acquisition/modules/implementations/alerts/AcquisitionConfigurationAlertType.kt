/*
 * Gives each monitored measurement a default alert range and the outer limits that its range may
 * span. Each constant bundles these values, and the companion gathers all defaults into one map
 * keyed by type.
 */
package vet.inpulse.core.acquisition.modules.implementations.alerts

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes the stored form that existing data
 * refers to.
 */
@Serializable
enum class AcquisitionConfigurationAlertType(
    val defaultValue: AcquisitionAlertConfiguration,
    val minValueLimit: Float,
    val maxValueLimit: Float,
) {
    /**
     * Every constant builds its default with two arguments, leaving active at true, so each type
     * starts enabled.
     */
    ECG_FREQUENCY(
        defaultValue = AcquisitionAlertConfiguration(60f, 150f),
        minValueLimit = 20f,
        maxValueLimit = 300f
    ),
    PPG_PULSE(
        defaultValue = AcquisitionAlertConfiguration(60f, 150f),
        minValueLimit = 20f,
        maxValueLimit = 300f
    ),
    SPO2(
        defaultValue = AcquisitionAlertConfiguration(80f, 100f),
        minValueLimit = 50f,
        maxValueLimit = 100f
    ),
    NIBP_DIASTOLIC(
        defaultValue = AcquisitionAlertConfiguration(50f, 120f),
        minValueLimit = 30f,
        maxValueLimit = 200f
    ),
    NIBP_SYSTOLIC(
        defaultValue = AcquisitionAlertConfiguration(60f, 140f),
        minValueLimit = 40f,
        maxValueLimit = 250f
    ),
    TEMP_1(
        defaultValue = AcquisitionAlertConfiguration(36f, 40f),
        minValueLimit = 20f,
        maxValueLimit = 50f
    ),
    TEMP_2(
        defaultValue = AcquisitionAlertConfiguration(36f, 40f),
        minValueLimit = 20f,
        maxValueLimit = 50f
    ),
    TEMP_DELTA(
        defaultValue = AcquisitionAlertConfiguration(0f, 2f),
        minValueLimit = 0f,
        maxValueLimit = 50f
    ),
    CAPNO_ETCO2(
        defaultValue = AcquisitionAlertConfiguration(0f, 100f),
        minValueLimit = 0f,
        maxValueLimit = 50f
    ),
    CAPNO_ICO2(
        defaultValue = AcquisitionAlertConfiguration(0f, 100f),
        minValueLimit = 0f,
        maxValueLimit = 50f
    ),
    CAPNO_RESP_RATE(
        defaultValue = AcquisitionAlertConfiguration(0f, 100f),
        minValueLimit = 0f,
        maxValueLimit = 50f
    ),
    /**
     * The default range 30 to 60 ends exactly on the upper limit of 60.
     */
    CAPNO_APNEA(
        defaultValue = AcquisitionAlertConfiguration(30f, 60f),
        minValueLimit = 5f,
        maxValueLimit = 60f
    );

    companion object {
        /**
         * The getter rebuilds the map on each access, holding one entry per constant in
         * declaration order. For example, SPO2 maps to the range 80 to 100 with active true.
         */
        val defaultConfiguration: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>
            get() = entries.associateWith { it.defaultValue }
    }
}

package vet.inpulse.anestheticReportChartBuilder

/**
 * The series drawn as lanes of the extra values chart.
 */
enum class ExtraValueType {
    /**
     * The chart's lane order comes from the add order, not from this order.
     */
    TEMP_1,
    TEMP_2,
    ETCO2,
    RESP_RATE,
}

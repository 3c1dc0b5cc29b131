/*
 * Holds the serializable chart data of an anesthetic report as a sealed interface. Its only shown
 * variant, V1, carries the time series and events and overrides the interface's mutable data-time
 * bounds.
 */
package vet.inpulse.core.models.report.anesthetic_record

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.report.shared.ReportNibpResult

@Serializable
sealed interface AnestheticReportChartData {
    /**
     * Serialized data tagged "V1" decodes to this class, so renaming the tag would break decoding
     * of stored payloads.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val nibpResults: List<ReportNibpResult>,
        val drugInfusions: Map<String, List<AnestheticReportDrugInfusion>>,
        val monitorEvents: List<AnestheticReportMonitorEvent>,
        val hrv: List<List<TimedValue<Float>>>,
        val spo2: List<TimedValue<Float>>,
        val temperatures1: List<TimedValue<Float>>,
        val temperatures2: List<TimedValue<Float>> = listOf(),
        var etco2: List<TimedValue<Float>>,
        var respRate: List<TimedValue<Float>>,
        val temperatureUnit: TemperatureUnit = TemperatureUnit.CELSIUS,

        override var firstDataTime: Long? = null,
        override var lastDataTime: Long? = null,
    ) : AnestheticReportChartData

    /**
     * The bounds are mutable and nullable, and V1 defaults both to null.
     */
    var firstDataTime: Long?
    var lastDataTime: Long?
}

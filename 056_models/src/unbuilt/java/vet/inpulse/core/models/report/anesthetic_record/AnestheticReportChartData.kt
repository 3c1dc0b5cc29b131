/*
 * Serializable chart data for an anesthetic report, whose one variant, V1, holds time-series
 * readings, blood-pressure results, drug infusions keyed by string and monitor events.
 */
package vet.inpulse.core.models.report.anesthetic_record

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.report.shared.ReportNibpResult

/**
 * Sealed and serializable, so kotlinx.serialization tags each encoded subtype with its serial
 * name, "V1" here.
 */
@Serializable
sealed interface AnestheticReportChartData {
  /**
   * Both time bounds default to null in V1 and are mutable, so they can be set after construction.
   */
  var firstDataTime: Long?
  var lastDataTime: Long?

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
    override var firstDataTime: Long? = null,
    override var lastDataTime: Long? = null,
  ) : AnestheticReportChartData

}

package vet.inpulse.core.pdfBuilder.shared.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.shared.ReportNibpResult

@Serializable
sealed interface AnestheticReportPage{

    /**
     * Being sealed and serializable, each subtype is encoded together with its discriminator, and
     * decoding picks the subtype from that value.
     */
    @Serializable
    sealed interface ChartData {


        /**
         * The serial name, not the class name, is written as the type discriminator, so renaming
         * or moving this class keeps already-encoded chart data decodable, while changing the
         * string does not.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val firstDataTime: Long,
            val lastDataTime: Long,
            val nibpResults: List<ReportNibpResult>,
            val hrv: List<List<TimedValue<Float>>>,
            val spo2: List<TimedValue<Float>>,
            val monitorEvents: List<AnestheticReportMonitorEvent>,
            val drugInfusions: Map<String, List<AnestheticReportDrugInfusion>>,
            val temperatures1: List<TimedValue<Float>>,
            val temperatures2: List<TimedValue<Float>>,
            val etco2: List<TimedValue<Float>>,
            val respRate: List<TimedValue<Float>>,
            val temperatureUnit: TemperatureUnit,
            val labels: Labels.V1,
            val colors: Colors.V1,
        ) : ChartData
    }
    
}

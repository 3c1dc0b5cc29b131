package vet.inpulse.core.pdfBuilder.shared.models.anesthetic

import kotlinx.datetime.TimeZone
import kotlinx.datetime.serializers.TimeZoneSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportClinicInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportLaudistInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportPatientInfo

// Anesthetic report page; V1 is its only version.
@Serializable
sealed interface AnestheticReportPage {
  /**
   * SerialName "V1" is the type discriminator written into serialized data, so changing it breaks
   * decoding of existing payloads; generatedAt defaults to null so input lacking that field still
   * decodes.
   */
  @Serializable
  @SerialName("V1")
  data class V1(
    val anestheticReportLabel: String,
    val generatedAt: String? = null,
    val clinicInfo: ReportClinicInfo.V2,
    val examInfo: ExamInfo.V1,
    val patientInfo: ReportPatientInfo.V2,
    val preAnestheticEvaluation: PreAnestheticEvaluation.V1,
    val protocol: TransAnestheticProtocol.V1,
    val chartData: ChartData.V1,
    val postOperative: PostOperative.V1,
    val laudistInfo: ReportLaudistInfo.V2,
    @Serializable(with = TimeZoneSerializer::class) val timeZone: TimeZone,
  ) : AnestheticReportPage
}

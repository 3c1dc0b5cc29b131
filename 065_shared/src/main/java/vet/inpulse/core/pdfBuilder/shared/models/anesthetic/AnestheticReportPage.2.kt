package vet.inpulse.core.pdfBuilder.shared.models.anesthetic

import kotlinx.datetime.TimeZone
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportClinicInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportLaudistInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportPatientInfo

/**
 * Sealed, so serialization picks each page version by its serial name.
 */
@Serializable
sealed interface AnestheticReportPage {

	/**
	 * Changing "V1" breaks decoding of payloads already tagged with it; generatedAt may be left
	 * out and then decodes as null.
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
		val timeZone: TimeZone,
	) : AnestheticReportPage

}

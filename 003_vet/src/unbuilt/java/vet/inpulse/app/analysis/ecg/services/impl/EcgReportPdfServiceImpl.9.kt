/*
 * Builds an ECG report PDF by filling an HTML template with patient, owner and vet text and
 * handing it to the HTML render service, whose response is returned. The patient name is resolved
 * once for the title and again for the details line. Localized strings are fetched through suspend
 * calls, so the work must run in a coroutine.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import androidx.compose.runtime.internal.StabilityInferred
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_report_ecg_report
import zalnenex.app.generated.resources.empty_patient
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.pdfBuilder.shared.models.CoverPage

@StabilityInferred(parameters = 0)
class EcgReportPdfServiceImpl(
    private val htmlRenderService: HtmlRenderService,
    private val imageProcessingService: ImageProcessingService,
    private val coverPagePdfService: CoverPagePdfService,
    private val theme: IpThemeProviderInterface
) : EcgReportPdfService {

    override suspend fun createEcgPdf(
        userInfo: UserInfo,
        patientInfo: PatientInfo,
        historicalRecords: List<DailyReport>,
        dailyReport: DailyReport?,
        statistics: ECGStatisticData?,
        strippedEcg: ImageBitmap
    ): MakeCoverPagePdfResponse {
        // The use-case id joins vet user id, patient id and the current epoch milliseconds with
        // underscores, as in "v1_p9_<millis>", so renders for the same vet and patient get
        // distinct ids unless they fall in the same millisecond.
        return htmlRenderService.renderDocument(
            useCaseId = "${userInfo.vetUserId}_${patientInfo.id}_${Clock.System.now().toEpochMilliseconds()}",
            template = EcgReportPdfHtmlTemplate(
                patientName = "${getPatientName(patientInfo)} ${getString(Res.string.ecg_report_ecg_report)}",
                patientDetails = getPatientInfo(
                    name = getPatientName(patientInfo),
                    gender = patientInfo.gender,
                    species = patientInfo.species,
                    breed = patientInfo.breed
                ),
                patientOwner = getPatientOwner(patientInfo),
                vetName = getVetName(userInfo)
            )
        )
    }

    /**
     * Produces the one-line details text: a non-null name followed by a gender letter, species
     * name and breed name, separated by commas; for example, name "Rex", female, with no species
     * or breed gives "Rex, F".
     */
    private suspend fun getPatientInfo(
        name: String?,
        gender: Gender?,
        species: PatientSpecies?,
        breed: PatientBreed?
    ): String = buildString {
        if (name != null) {
            append(name)
            append(", ")
            when (gender) {
                Gender.GENDER_MALE -> append("M")
                Gender.GENDER_FEMALE -> append("F")
                // Unspecified or missing gender appends no letter.
                Gender.GENDER_UNSPECIFIED,
                null -> Unit
            }
            if (species != null) {
                append(", ")
                append(species.name)
            }
            if (breed != null) {
                append(", ")
                append(breed.name)
            }
        } else {
            // Without a name, the localized empty-patient text is used alone, so gender, species
            // and breed are ignored.
            append(getString(Res.string.empty_patient))
        }
    }

    /**
     * Returns the decimal string of hashCode(), so two pages give the same value whenever their
     * hash codes match.
     */
    private fun CoverPage.hash(): String = "${hashCode()}"
}

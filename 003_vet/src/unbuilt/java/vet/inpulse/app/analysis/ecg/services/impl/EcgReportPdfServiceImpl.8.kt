/*
 * Builds the text lines for an ECG report PDF: the waveform title, the waveform footnote and the
 * HRV analysis title. The waveform title is just the exam info, and the HRV title repeats it
 * between resource labels. Exam info joins the patient details with the record date, looking up
 * species and breed through the strings repository and static data. The HRV title also turns a
 * sample-index range into a time interval using the sampling frequency.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.hrv_analysis
import zalnenex.app.generated.resources.interval
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.utils.getPatientBreedOrNull
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull
import vet.inpulse.app.shared.utils.toHoursMinutesSecondsString
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

class EcgReportPdfServiceImpl(
    private val stringsRepository: StringsRepository,
    private val staticData: StaticDataDBConnector,
) : EcgReportPdfService {


    // UTILS
    // region utils
    private fun IntRange.toIntervalString(samplingFrequency: Float, separator: String = " - "):String{
        // Both ends of the range are inclusive sample indexes, so the end time is that of the last
        // sample. Each end is converted on its own and the two are joined by the separator.
        return sampleIndexToDuration(this.first, samplingFrequency).toHoursMinutesSecondsString() +
                separator +
                sampleIndexToDuration(this.last, samplingFrequency).toHoursMinutesSecondsString()
    }
    // endregion



    // Strings
    // region strings
    private suspend fun getWaveformTitle(recordInfos: EcgAnalysisRecordInfos): String{
        return getExamInfo(recordInfos)
    }


    private suspend fun getWaveformFootnote(speed: EcgSpeed, gain: EcgGain, filters: FilterPipeline?): String{
        return buildString {
            append(speed.fullDisplayText)
            append("; ")
            append(gain.fullDisplayText)
            // With null filters the footnote ends after the gain text, so no trailing "; " is
            // added.
            filters?.let {
                append("; ")
                append(it.resume())
            }
        }
    }
    suspend fun getHrvTitle(recordInfos: EcgAnalysisRecordInfos, indexes: IntRange, samplingFrequency: Float): String{
        return buildString {
            append(getString(Res.string.hrv_analysis))
            append(" - ")
            append(getExamInfo(recordInfos))
            append(" - ")
            append(getString(Res.string.interval))
            // The interval is shown inside square brackets, with the default " - " between start
            // and end.
            append(": [${indexes.toIntervalString(samplingFrequency)}]")
        }
    }

    private suspend fun getExamInfo(recordInfos: EcgAnalysisRecordInfos): String{
        return buildString {
            append(getPatientInfo(
                name = recordInfos.patientName,
                gender = recordInfos.patientSex,
                species = recordInfos.getPatientSpeciesOrNull(stringsRepository, staticData),
                breed = recordInfos.getPatientBreedOrNull(stringsRepository, staticData)
            ))
            // The record date is written after the patient info, using the same " - " separator as
            // the HRV title.
            append(" - ")
            append(stringsRepository.getDateAtTime(recordInfos.recordDate))
        }
    }
    // endregion

}

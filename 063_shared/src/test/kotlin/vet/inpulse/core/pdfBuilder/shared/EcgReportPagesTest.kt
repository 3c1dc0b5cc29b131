/*
 * Checks the adapters that build ECG report PDF pages. These cover the mini holter waveform page,
 * which splits one lead into lanes, and the parallel page, which keeps one lane per lead. They
 * also cover the lane sample count derived from paper speed and sampling rate, the parameter rows,
 * and the conversion of the legacy cover page. Waveform samples are set equal to their own
 * indices, so comparing the joined lanes with 0 to n-1 shows that no sample was lost, repeated or
 * reordered.
 */
package vet.inpulse.core.pdfBuilder.shared

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.EcgReportPageLeadData
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.OtherEcgReportParameterType
import vet.inpulse.core.models.model.TPolarityEcgReport
import vet.inpulse.core.models.model.TSymmetryEcgReport
import vet.inpulse.core.pdfBuilder.shared.models.CoverPage
import vet.inpulse.core.pdfBuilder.shared.models.DisplayField
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.core.pdfBuilder.shared.models.legacy.LegacyCoverPage
import vet.inpulse.core.pdfBuilder.shared.models.legacy.toCoverPage
import vet.inpulse.core.pdfBuilder.shared.utils.getEcgReportPdfWaveformChartLaneSamplesSize
import vet.inpulse.core.pdfBuilder.shared.utils.toDisplayFieldItems
import vet.inpulse.core.pdfBuilder.shared.utils.toLatexParameterItems
import vet.inpulse.core.pdfBuilder.shared.utils.toMiniholterWaveformChart
import vet.inpulse.core.pdfBuilder.shared.utils.toParallelWaveformChart
import vet.inpulse.shared.models.PageOrientation
import vet.inpulse.shared.utils.ColorArgb

class EcgReportPagesTest {
    /**
     * Builds a 500 Hz, 25 mm/s, gain 10 page for lead II whose samples are 0, 1, 2 and so on up to
     * samples - 1.
     */
    private fun miniHolter(samples: Int, landscape: Boolean) = EcgReportChartPage.Waveform.MiniHolter.V1(
        waveformIndex = 0,
        initialRelativeIndex = 0,
        gain = 10,
        speed = 25f,
        landscape = landscape,
        samplingFrequency = 500f,
        leadData = EcgReportPageLeadData("II", List(samples) { it.toFloat() }),
    )

    /**
     * Reduces either page kind to its list of lane lengths, so the same assertions work on both.
     */
    private fun WaveformChartPage.laneSizes() = when (this) {
        is WaveformChartPage.Miniholter.V1 -> leadLaneData.map { it.data.size }
        is WaveformChartPage.Parallel.V1 -> leadsData.map { it.data.size }
    }

    @Test
    fun miniHolterPageSplitsOneLeadIntoLanesByOrientation() {
        // In portrait, 9000 samples become nine lanes of 1000; the separator index and the colours
        // are passed through.
        val portrait = miniHolter(9000, landscape = false).toMiniholterWaveformChart(
            title = "Mini Holter", footnote = "25 mm/s", waveformSeparatorIndexes = listOf(1000),
            majorGridColor = 0xFFFF0000.toInt(), minorGridColor = 0xFFFFAAAA.toInt(),
            signalColor = 0xFF000000.toInt(), waveformSeparatorColor = 0xFF0000FF.toInt(),
        )
        assertIs<WaveformChartPage.Miniholter.V1>(portrait)
        assertEquals(PageOrientation.PORTRAIT, portrait.pageOrientation)
        assertEquals("II", portrait.leadName)
        // The integer gain 10 becomes the Float 10f on the page.
        assertEquals(10f, portrait.gain)
        // Int colours are wrapped into ColorArgb.
        assertEquals(ColorArgb(0xFFFF0000.toInt()), portrait.majorGridColor)
        assertEquals(List(9) { 1000 }, portrait.laneSizes())
        // Lanes follow each other with no sample lost or repeated.
        assertEquals(List(9000) { it.toFloat() }, portrait.leadLaneData.flatMap { it.data })

        // Landscape has room for six lanes; a remainder becomes a shorter extra lane.
        val landscape = miniHolter(6005, landscape = true).toMiniholterWaveformChart(
            title = "", footnote = "", waveformSeparatorIndexes = emptyList(),
            majorGridColor = 0, minorGridColor = 0, signalColor = 0, waveformSeparatorColor = 0,
        )
        assertEquals(PageOrientation.LANDSCAPE, landscape.pageOrientation)
        // 6005 samples make six full lanes of 1000 plus one lane holding the 5 left over.
        assertEquals(List(6) { 1000 } + 5, landscape.laneSizes())
    }

    @Test
    fun miniHolterWithoutDataOrTooFewSamplesFails() {
        val noData = miniHolter(10, landscape = false).copy(leadData = EcgReportPageLeadData("II", null))
        // Null lead data is not turned into an empty page; the conversion throws
        // NullPointerException.
        assertFailsWith<NullPointerException> {
            noData.toMiniholterWaveformChart("", "", emptyList(), 0, 0, 0, 0)
        }
        assertFailsWith<IllegalArgumentException> {
            // A whole signal of five samples is rejected with IllegalArgumentException, even
            // though a five-sample remainder lane is accepted in the landscape case.
            miniHolter(5, landscape = false).toMiniholterWaveformChart("", "", emptyList(), 0, 0, 0, 0)
        }
    }

    @Test
    fun parallelPageKeepsOneLanePerLeadInOrder() {
        // The three leads have 2, 3 and 1 samples and are kept exactly so, with no padding or
        // trimming to a common length.
        val page = EcgReportChartPage.Waveform.Parallel.V1(
            waveformIndex = 1,
            initialRelativeIndex = 0,
            gain = 5,
            speed = 50f,
            landscape = true,
            samplingFrequency = 250f,
            leadData = listOf(
                EcgReportPageLeadData("I", listOf(1f, 2f)),
                EcgReportPageLeadData("II", listOf(3f, 4f, 5f)),
                EcgReportPageLeadData("III", listOf(6f)),
            ),
        ).toParallelWaveformChart("Parallel", "", emptyList(), 0, 0, 0, 0)

        assertIs<WaveformChartPage.Parallel.V1>(page)
        assertEquals(listOf("I", "II", "III"), page.leadNames)
        assertEquals(listOf(listOf(1f, 2f), listOf(3f, 4f, 5f), listOf(6f)), page.leadsData.map { it.data })
        // The landscape flag chooses the page orientation, and the integer gain 5 becomes 5f.
        assertEquals(PageOrientation.LANDSCAPE, page.pageOrientation)
        assertEquals(5f, page.gain)
    }

    @Test
    fun laneSampleCountFollowsPaperLengthSpeedAndRate() {
        // 17 cm at 25 mm/s is 6.8 s, 3400 samples at 500 Hz; landscape lanes run 25.5 cm.
        assertEquals(3400, getEcgReportPdfWaveformChartLaneSamplesSize(25f, 500f, PageOrientation.PORTRAIT))
        // 25.5 cm at 25 mm/s is 10.2 s, and 10.2 s at 500 Hz is 5100 samples.
        assertEquals(5100, getEcgReportPdfWaveformChartLaneSamplesSize(25f, 500f, PageOrientation.LANDSCAPE))
        // A fraction of a sample rounds up so the lane is filled.
        assertEquals(1134, getEcgReportPdfWaveformChartLaneSamplesSize(75f, 500f, PageOrientation.PORTRAIT))
    }

    @Test
    fun parameterRowsDropUnsetTWaveEntries() {
        // Custom keeps its own label and value, and HR_MEAN gets a unit. The first T polarity
        // (NEGATIVE) is kept and IRRELEVANT is dropped. A T symmetry that names no enum entry
        // ("garbage") is dropped and SYMMETRIC is kept.
        val parameters = listOf(
            EcgReportParameter.V1.Custom("Note", "sinus"),
            EcgReportParameter.V1.Other(OtherEcgReportParameterType.HR_MEAN, "120", null),
            EcgReportParameter.V1.Other(OtherEcgReportParameterType.T_POLARITY, TPolarityEcgReport.NEGATIVE.name, null),
            EcgReportParameter.V1.Other(OtherEcgReportParameterType.T_POLARITY, TPolarityEcgReport.IRRELEVANT.name, null),
            EcgReportParameter.V1.Other(OtherEcgReportParameterType.T_SYMMETRY, "garbage", null),
            EcgReportParameter.V1.Other(OtherEcgReportParameterType.T_SYMMETRY, TSymmetryEcgReport.SYMMETRIC.name, null),
        )
        // This title function casts to Other, so if it were called for the Custom entry the test
        // would throw; the Custom field must take its label from the entry itself.
        val title: (EcgReportParameter) -> String = { (it as EcgReportParameter.V1.Other).parameterType.name }

        // The two lambdas format T polarity and T symmetry values; they receive the parsed enum
        // entry, so "NEGATIVE" shows as "T negative".
        val fields = parameters.toDisplayFieldItems(title, { "T ${it.name.lowercase()}" }, { "S ${it.name.lowercase()}" })
        assertEquals(
            listOf(
                PdfBuilderDisplayField("Note", "sinus"),
                PdfBuilderDisplayField("HR_MEAN", "120bpm"),
                PdfBuilderDisplayField("T_POLARITY", "T negative"),
                PdfBuilderDisplayField("T_SYMMETRY", "S symmetric"),
            ),
            fields,
        )
        // The LaTeX-era pages apply the same rules.
        assertEquals(
            fields.map { DisplayField(it.label, it.value) },
            parameters.toLatexParameterItems(title, { "T ${it.name.lowercase()}" }, { "S ${it.name.lowercase()}" }),
        )
    }

    @Test
    fun legacyCoverPageShowsOnlyFieldsThatHaveLabelAndValue() {
        // The Labels given here have no requester, report date or conclusion label. So requester
        // and conclusion carry a value but no label, and the cardiologist fields go into the
        // laudist block unlabelled.
        val cover = LegacyCoverPage(
            clinicColor = "006496",
            clinicName = "Clinic",
            refCode = "R-1",
            requester = "Dr. Requester",
            cardiologist = "Dr. Heart",
            cardiologistRegistry = "CRMV 9",
            patientName = "Rex",
            animalSex = "Male",
            comments = "Fine",
            conclusion = "Normal",
            telemedicineCenterLogoUrl = "https://center/logo.png",
            parameters = listOf(LegacyCoverPage.ParameterItem("HR", "120 bpm")),
            labels = LegacyCoverPage.Labels(
                ecgReportLabel = "ECG report",
                identificationLabel = "Identification",
                patientLabel = "Patient",
                observedParametersLabel = "Parameters",
                referenceCodeLabel = "Ref",
                patientNameLabel = "Name",
                patientGenderLabel = "Sex",
                commentsLabel = "Comments",
            ),
        ).toCoverPage()

        assertIs<CoverPage.V1>(cover)
        assertEquals("ECG report", cover.ecgReportLabel)
        // The six-digit hex colour gains a full 0xFF alpha.
        assertEquals(ColorArgb(0xFF006496.toInt()), cover.clinicInfo.color)
        assertEquals("Clinic", cover.clinicInfo.name)
        assertEquals(DisplayField("Ref", "R-1"), cover.examInfo.examRefCode)
        // A value without its label, or a label without its value, is left out.
        assertNull(cover.examInfo.requester)
        assertNull(cover.examInfo.reportDate)
        assertEquals(DisplayField("Name", "Rex"), cover.patientInfo.name)
        assertEquals(DisplayField("Sex", "Male"), cover.patientInfo.sex)
        assertEquals(listOf(DisplayField("HR", "120 bpm")), cover.observationsInfo.parameters)
        // The laudist block takes the raw name and registry without labels, and it has no
        // signature URL.
        assertEquals(CoverPage.LaudistInfo.V1(null, "Dr. Heart", "CRMV 9"), cover.laudistInfo)
        assertEquals(DisplayField("Comments", "Fine"), cover.comments)
        assertNull(cover.conclusion)
        // The logo URL is carried over as given.
        assertEquals("https://center/logo.png", cover.telemedicineCenterLogoUrl)
    }
}

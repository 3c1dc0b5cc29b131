/*
 * Builds each report type the way the program does locally, from model data through the page
 * adapters and the Typst builders to the embedded compiler, then extracts the PDF text with PDFBox
 * and checks that values from the input appear. Every builder shares one temporary root, one
 * embedded compiler and a cache repository whose file cache serves a generated PNG for the logo
 * key only, while its downloader always fails, so no report can fetch anything over the network.
 * Other tests check how NIBP chart series are scaled, how a template error surfaces through the
 * compiler and through a builder, which package directories the Typst cache cleaner accepts for
 * purging, and that both compilers give up on a hung renderer at their timeout.
 */
package vet.inpulse.core.pdfBuilder.typst

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.TimeZone
import name.zaltedor.vitaliy.typst.TypstCompilationException
import name.zaltedor.vitaliy.typst.TypstDiagnostic
import okio.Buffer
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Sink
import okio.Source
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.EcgReportPageLeadData
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.HistogramBucket
import vet.inpulse.core.models.model.HistogramData
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.model.LorenzPoint
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.model.OtherEcgReportParameterType
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportChartData
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportData
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.nibp.NibpReportData
import vet.inpulse.core.models.report.nibp.NibpReportFullMeasurement
import vet.inpulse.core.models.report.nibp.NibpReportResult
import vet.inpulse.core.models.report.shared.ReportNibpResult
import vet.inpulse.core.pdfBuilder.shared.models.DisplayField
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.LocalPdfCompilerResult
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.utils.toAnestheticReportPage
import vet.inpulse.core.pdfBuilder.shared.utils.toDisplayFieldItems
import vet.inpulse.core.pdfBuilder.shared.utils.toMiniholterWaveformChart
import vet.inpulse.core.pdfBuilder.shared.utils.toNibpReportPage
import vet.inpulse.core.pdfBuilder.typst.builders.anesthetic.TypstAnestheticReportPdfBuilder
import vet.inpulse.core.pdfBuilder.typst.builders.ecg.TypstEcgReportPdfBuilder
import vet.inpulse.core.pdfBuilder.typst.builders.nibp.TypstNibpReportPdfBuilder
import vet.inpulse.core.pdfBuilder.typst.models.nibp.converters.toTypstChart
import vet.inpulse.shared.cloud.DownloadProgress
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.repository.CacheRepository
import vet.inpulse.shared.repository.FileCache
import vet.inpulse.shared.utils.ColorArgb

/**
 * The reports as the program builds them locally: model data through the page adapters, the Typst
 * report builders and the embedded compiler, read back with PDFBox.
 */
class TypstReportPdfTest {
    /**
     * One temporary folder per test instance holds the fonts folder, the report templates and the
     * files the tests write.
     */
    private val root = Files.createTempDirectory("typst-reports").toOkioPath()
    /**
     * Shared by the builders and by the direct compile in the template error test.
     */
    private val compiler = EmbeddedTypstPdfCompiler(fontsFolder = root / "fonts")

    /** The clinic logo is in the cache; any other image would need the network, which fails. */
    private val cache = CacheRepository(
        cache = object : FileCache {
            // A new Buffer is built on every call, so each read gets the full logo bytes rather
            // than a source that was already read; a null key or any other key is a cache miss.
            override suspend fun readFromCache(key: String?): Source? =
                if (key == CLINIC_LOGO_URL) Buffer().write(pngLogo()) else null
            // Writes and removals are ignored, so the cache only ever holds the logo.
            override suspend fun writeToCache(key: String, content: Source) = Unit
            override suspend fun removeFromCache(key: String) = Unit
        },
        downloader = object : FileDownloader {
            // The flow throws only when it is collected, so any image outside the cache fails when
            // it is downloaded, not when the download is requested.
            override fun downloadWithProgress(url: String, output: Sink): Flow<DownloadProgress> =
                flow { throw IOException("offline") }
            override suspend fun getRemoteHeaders(url: String): Result<Map<String, List<String>>> =
                Result.failure(IOException("offline"))
        },
    )

    /**
     * An 8 by 8 RGB image, all black because BufferedImage starts zeroed, encoded as PNG on every
     * call.
     */
    private fun pngLogo(): ByteArray {
        val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * Checks for Success before parsing, so a failed build fails the test with the builder's
     * result rather than a PDFBox parse error; a null result also fails here.
     */
    private suspend fun pdfText(generate: suspend (Sink) -> ReportPdfBuilderResult?): String {
        val output = Buffer()
        assertEquals(ReportPdfBuilderResult.Success, generate(output))
        // use closes the PDDocument once its text has been extracted.
        return PDDocument.load(output.readByteArray()).use { PDFTextStripper().getText(it) }
    }

    @Test
    fun ecgReportPagesShowThePatientAndTheMeasurements() = runTest(timeout = 120.seconds) {
        val builder = TypstEcgReportPdfBuilder(root, compiler, cache)

        // The lambdas give the display labels, the first one naming the mean heart rate; the raw
        // value 120 is what the cover assertion looks for.
        val parameters = listOf(
            EcgReportParameter.V1.Other(OtherEcgReportParameterType.HR_MEAN, "120", null),
        ).toDisplayFieldItems({ "Mean HR" }, { it.name }, { it.name })
        val cover = EcgCoverPage.V1(
            ecgReportLabel = "ECG report",
            clinicInfo = EcgCoverPage.ClinicInfo.V1(ColorArgb(0xFF006496.toInt()), CLINIC_LOGO_URL, "Clinic Vet", null, "Main street 1"),
            examInfo = EcgCoverPage.ExamInfo.V1("Exam", examRefCode = PdfBuilderDisplayField("Ref", "ECG-7")),
            patientInfo = EcgCoverPage.PatientInfo.V1(
                "Patient",
                name = PdfBuilderDisplayField("Name", "Rex"),
                owner = PdfBuilderDisplayField("Owner", "Ana Lima"),
            ),
            observationsInfo = EcgCoverPage.ObservationsInfo.V1("Observations", PdfBuilderDisplayField("Rhythm", "Sinus"), parameters),
            laudistInfo = EcgCoverPage.LaudistInfo.V1(name = "Dr. Vet", registry = "CRMV 123"),
            conclusion = PdfBuilderDisplayField("Conclusion", "Normal tracing"),
        )
        // The cover is the only page here that needs the clinic logo, and it is served from the
        // cache.
        val coverText = pdfText { builder.generateCoverPagePdf(cover, it) }
        assertTrue("Rex" in coverText, coverText)
        // After extraction the value and its unit are expected to run together with no space
        // between.
        assertTrue("120bpm" in coverText, coverText)
        assertTrue("Clinic Vet" in coverText && "Dr. Vet" in coverText, coverText)

        // 9 × 1700 = 15300 samples of a slow sine wave, sampled at 250 Hz, give the chart a full
        // strip of signal; the separator at index 1000 splits it into waveforms.
        val waveform = EcgReportChartPage.Waveform.MiniHolter.V1(
            waveformIndex = 0,
            initialRelativeIndex = 0,
            gain = 10,
            speed = 25f,
            landscape = false,
            samplingFrequency = 250f,
            leadData = EcgReportPageLeadData("II", List(9 * 1700) { kotlin.math.sin(it / 20f) }),
        ).toMiniholterWaveformChart(
            title = "Mini Holter - Rex", footnote = "25 mm/s 10 mm/mV", waveformSeparatorIndexes = listOf(1000),
            majorGridColor = 0xFFFF8888.toInt(), minorGridColor = 0xFFFFDDDD.toInt(),
            signalColor = 0xFF000000.toInt(), waveformSeparatorColor = 0xFF0000FF.toInt(),
        )
        val waveformText = pdfText { builder.generateWaveformChartPagePdf(waveform, it) }
        // The title and footnote passed to the chart adapter come back out as page text.
        assertTrue("Mini Holter - Rex" in waveformText && "25 mm/s" in waveformText, waveformText)

        // 40 beats, one every 200 samples, with RR intervals cycling through 500, 520, 540, 560
        // and 580 ms; for example, beat 7 gives 7 % 5 = 2, so 540 ms.
        val points = List(40) { HrvPoint(rIndex = it * 200, lastRRinMs = 500f + (it % 5) * 20f, color = ColorArgb(0xFF000000.toInt())) }
        val grey = ColorArgb(0xFFCCCCCC.toInt())
        // The same points feed the Lorenz chart, as pairs of consecutive RR intervals, and the HR
        // waveform, so every chart on the page has data.
        val hrv = HrvPage.V2(
            title = "HRV",
            footnote = "Heart rate variability",
            parameters = HrvPage.Parameters.V1(
                "Parameters",
                HrvPage.Parameters.Temporal.V1("Time domain", sdnn = DisplayField("SDNN", "42 ms")),
                HrvPage.Parameters.NonLinear.V1("Non linear", cvi = DisplayField("CVI", "3.1")),
            ),
            sympatheticChart = HrvPage.SympatheticChart.V1("Balance", "Sympathetic", "Parasympathetic", 0.4f, grey, grey, grey, grey),
            lorenzChart = HrvPage.LorenzChart.V2("Lorenz", "RRn", "RRn+1", grey, grey, points.zipWithNext { a, b -> LorenzPoint(a.lastRRinMs, b.lastRRinMs) }),
            histogramChart = HrvPage.HistogramChart.V2(
                "Histogram", "bpm", 10, grey, grey, grey,
                HistogramData(listOf(HistogramBucket(100, 110, 12), HistogramBucket(110, 120, 28)), 40),
            ),
            hrvChart = HrvPage.HrvChart.V2(
                "HR", "bpm", "time", DisplayField("Min", "100"), DisplayField("Mean", "110"), DisplayField("Max", "120"),
                80f, 140f, grey, grey, grey, grey, grey, grey,
                listOf(HrvPage.HrvChart.HrvWaveform.V1(points, 250f, 0)),
            ),
        )
        val hrvText = pdfText { builder.generateHrvPagePdf(hrv, it) }
        // The page is laid out turned a quarter, so its text comes out a letter per line.
        val hrvLetters = hrvText.filterNot { it.isWhitespace() }
        // Once whitespace is stripped, the SDNN value "42 ms" reads as "42ms" and the Lorenz chart
        // title reads as a whole word.
        assertTrue("42ms" in hrvLetters && "Lorenz" in hrvLetters, hrvText)
    }

    /**
     * The calculated and the stored indexes are the same, and the trim window spans indexes 0 to
     * 40, so a reading's fields differ only in its time and pressures.
     */
    private fun nibpResult(time: Long, systolic: Int, mean: Int, diastolic: Int) = NibpReportResult(
        timestamp = time,
        bloodPressureValues = BloodPressures(BloodPressure.Systolic(systolic), BloodPressure.Mean(mean), BloodPressure.Diastolic(diastolic)),
        leftTrimIndex = 0,
        calculatedBloodPressureIndexes = indexes(10, 20, 30),
        bloodPressureIndexes = indexes(10, 20, 30),
        rightTrimIndex = 40,
        deleted = false,
    )

    private fun indexes(s: Int, m: Int, d: Int) =
        BloodPressureIndexes(BloodPressureIndex.Systolic(s), BloodPressureIndex.Mean(m), BloodPressureIndex.Diastolic(d))

    @Test
    fun nibpReportShowsThePatientAndTheReadings() = runTest(timeout = 120.seconds) {
        // The measurement has 50 samples: deflation falls by 3 from 180 to 33, and the envelope is
        // a triangle that rises from 0 to its peak of 25 at index 25 and falls back to 1; the
        // oscillometry is a sine inside that envelope.
        val data = NibpReportData.V1(
            recordId = null, refCode = "REF-1", examDate = "01/02/2024",
            clinicLogoUrl = CLINIC_LOGO_URL, clinicName = "Clinic Vet", clinicDetail = "Main street 1",
            patient = "Rex", owner = "Ana Lima", drugsInCourse = "Propofol",
            resultSystolicPressure = "125 mmHg", resultMeanPressure = "95 mmHg", resultDiastolicPressure = "65 mmHg",
            comments = "Calm patient", conclusions = "Normal", vetName = "Dr. Vet", vetCRMV = "CRMV 123",
            vetSignatureUrl = "https://clinic/sign.png",
            nibpMeasurement = NibpReportFullMeasurement(
                measurementTime = 1_700_000_060_000,
                deflation = List(50) { 180f - it * 3f },
                oscillometry = List(50) { kotlin.math.sin(it / 2f) * (25 - kotlin.math.abs(25 - it)) },
                envelope = List(50) { (25 - kotlin.math.abs(25 - it)).toFloat() },
                bloodPressureIndexes = indexes(10, 20, 30),
            ),
            nibpResults = listOf(nibpResult(1_700_000_000_000, 130, 100, 70), nibpResult(1_700_000_060_000, 120, 90, 60)),
            ownerTitle = "Owner", patientTitle = "Patient", drugsInCourseTitle = "Drugs",
            resultSystolicPressureTitle = "Systolic", resultDiastolicPressureTitle = "Diastolic", resultMeanPressureTitle = "Mean",
            nibpResultsTitle = "Results", measurementTitle = "Measurement", meanTitle = "Average",
            identificationTitle = "Identification", nibpTitle = "NIBP report", nibpSubTitle = "Oscillometric",
            commentsTitle = "Comments", conclusionsTitle = "Conclusions",
        )
        // formatTime returns "t" plus the millisecond value and the zone is UTC, so the page text
        // does not depend on the machine's zone or locale.
        val page = data.toNibpReportPage(
            timeZone = TimeZone.UTC, refCodeLabel = "Ref", examDateLabel = "Date",
            chartXAxisLabel = "mmHg", chartYAxisLabel = "Amplitude",
            clinicColor = 0xFF006496.toInt(), markersColor = 0xFFCC0000.toInt(), oscillometryColor = 0xFF0000B5.toInt(),
            envelopeColor = 0xFF00B200.toInt(), gridColor = 0xFFCCCCCC.toInt(), labelsColor = 0xFF000000.toInt(),
            formatTime = { millis, _ -> "t$millis" },
        )

        val text = pdfText { TypstNibpReportPdfBuilder(root, compiler, cache).generateReportPdf(page, it) }
        // Identification fields pass through the adapter and the template.
        assertTrue("Rex" in text && "Ana Lima" in text, text)
        // 125 mmHg is a preformatted summary string, while 120 appears in the input only as
        // numbers, so its presence shows the adapter formats the numeric data itself.
        assertTrue("120 mmHg" in text && "125 mmHg" in text, text)
        // The vet's registry reaches the page even though the signature image is outside the cache
        // and cannot be downloaded.
        assertTrue("Dr. Vet" in text && "CRMV 123" in text, text)
    }

    @Test
    fun nibpChartSeriesStayInsideTheChartBorder() {
        val black = ColorArgb(0xFF000000.toInt())
        fun marker(index: Int) = vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage.MeasurementChart.Marker("", index, black)
        // With a largest amplitude of 2, the samples 0, 2 and -2 map to 20, 20 + 18 = 38 and 20 -
        // 18 = 2, so positive values go up and stay inside the 0 to 40 border.
        val chart = vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage.MeasurementChart.V1(
            xAxisLabel = "mmHg", yAxisLabel = "Amplitude",
            deflation = listOf(120f, 110f, 100f), oscillometry = listOf(0f, 2f, -2f), envelope = listOf(0f, 2f, 2f),
            systolicMarker = marker(0), meanMarker = marker(1), diastolicMarker = marker(2),
            oscillometryColor = black, envelopeColor = black, gridColor = black, labelsColor = black,
        ).toTypstChart()
        // The chart is 40 high around the midline 20; peaks reach 90% of the half height.
        assertEquals(listOf(20f, 38f, 2f), chart.oscillometry.coordinates.map { it.y })
        // The border's far edge sits at the chart height, the same 40 the series are scaled to.
        assertEquals(40f, chart.border.end.y)
    }

    @Test
    fun anestheticReportShowsThePatientTheEvaluationAndTheCharts() = runTest(timeout = 120.seconds) {
        val start = 1_700_000_000_000
        val minute = 60_000L
        // Every time is a whole number of minutes after start within a 25 minute window, so every
        // series, infusion and event falls inside the chart's time range; the Propofol entry gives
        // only a start time.
        val chartData = AnestheticReportChartData.V1(
            nibpResults = listOf(
                ReportNibpResult.V1(start + 5 * minute, BloodPressures(BloodPressure.Systolic(120), BloodPressure.Mean(90), BloodPressure.Diastolic(60))),
            ),
            drugInfusions = mapOf(
                "Fentanyl" to listOf(AnestheticReportDrugInfusion.V1("5 mcg/kg/h", start + 2 * minute, start + 20 * minute)),
                "Propofol" to listOf(AnestheticReportDrugInfusion.V1("4 mg/kg", start + minute)),
            ),
            monitorEvents = listOf(
                AnestheticReportMonitorEvent.V1(MonitorEventType.SURGERY_START, "Incision", start + 3 * minute),
                AnestheticReportMonitorEvent.V1(MonitorEventType.CUSTOM, "Extra bolus", start + 12 * minute),
            ),
            hrv = listOf(List(10) { TimedValue(start + it * 2 * minute, 80f + it) }),
            spo2 = listOf(TimedValue(start + 4 * minute, 97f), TimedValue(start + 14 * minute, 98f)),
            temperatures1 = listOf(TimedValue(start + 6 * minute, 38.5f)),
            etco2 = listOf(TimedValue(start + 8 * minute, 35f)),
            respRate = listOf(TimedValue(start + 8 * minute, 12f)),
            temperatureUnit = TemperatureUnit.CELSIUS,
            firstDataTime = start,
            lastDataTime = start + 25 * minute,
        )
        // Each field already carries its own label, so the assertions look for values inside the
        // labelled strings.
        val data = AnestheticReportData.V1(
            titleIdentification = "Identification", titlePreAnestheticEvaluation = "Pre-anesthetic evaluation",
            titleProtocol = "Protocol", titlePostOperative = "Post-operative",
            establishmentName = "Clinic Vet", establishmentAddress = "Main street 1", logoUrl = CLINIC_LOGO_URL,
            responsibleName = "Responsible: Dr. Vet", responsibleProfessionalRegistration = "CRMV 123",
            patient = "Patient: Rex", patientOwnerName = "Owner: Ana Lima",
            examRefCode = "Ref: A1", examDate = "Date: 01/02/2024", surgeon = "Surgeon: Dr. Bruno", auxiliaries = "Auxiliaries: -",
            procedure = "Procedure: Spay",
            preAnestheticAsa = "ASA: II", preAnestheticState = "State: Alert", preAnestheticPain = "Pain: -",
            preAnestheticTemperature = "Temperature: 38.5", preAnestheticFc = "HR: 92 bpm", preAnestheticFr = "RR: 20 rpm",
            preAnestheticFasting = "Fasting: 8 h", preAnestheticHydration = "Hydration: Normal", preAnestheticTpc = "CRT: 2 s",
            preAnestheticDrugs = "Drugs: -", preAnestheticExams = "Exams: Blood count",
            anesthesiaStart = "Start: 10:00", anesthesiaEnd = "End: 10:25", ventilation = "Ventilation: Spontaneous",
            preOperativeMpa = "MPA: Acepromazine", preOperativeInduction = "Induction: Propofol", preOperativeRegionalBlock = "Block: -",
            postOperativesComment = "Comments: Recovered well",
            chartData = chartData,
        )
        // Only UTC and the section and legend labels are passed in; everything else on the page
        // comes from data.
        val page = data.toAnestheticReportPage(
            anestheticReportLabel = "Anesthetic report",
            timeZone = TimeZone.UTC,
            monitorEventsSectionLabel = "Events",
            legendSectionLabel = "Legend",
            hrvLegendLabel = "HR",
            spo2LegendLabel = "SpO2",
            nibpSystolicLegendLabel = "Systolic",
        )

        val text = pdfText { TypstAnestheticReportPdfBuilder(root, compiler, cache).generateReportPdf(page, it) }
        assertTrue("Rex" in text && "Ana Lima" in text, text)
        // Values from the pre-anesthetic evaluation and the protocol sections reach the page.
        assertTrue("92 bpm" in text && "Acepromazine" in text, text)
        // Chart values, monitor events and the legend come from the chart data.
        assertTrue("97" in text && "Fentanyl" in text && "Extra bolus" in text, text)
    }

    @Test
    fun aTemplateErrorComesBackAsTheBindingsCompilationException() = runTest(timeout = 120.seconds) {
        val builder = TypstNibpReportPdfBuilder(root, compiler, cache)
        // The installed template is what the engine compiles; break it.
        val template = root / "NibpReportPage.typ"
        FileSystem.SYSTEM.write(template) { writeUtf8("#let d = json(\"/data.json\")\n#d.noSuchField\n") }

        // This compiles directly with a 30 s timeout and data holding only the patient field,
        // skipping the builder.
        val result = compiler.compile(root, template, """{"patient": "Rex"}""", root, 30.seconds)
        // The failure arrives as the result's Error case, with the bindings' own exception as its
        // cause, not as a thrown exception.
        val cause = assertIs<TypstCompilationException>(assertIs<LocalPdfCompilerResult.Error>(result).cause)
        // Only the first diagnostic is checked; its message must name the missing field.
        val diagnostic = cause.diagnostics.first()
        assertEquals(TypstDiagnostic.Severity.ERROR, diagnostic.severity())
        assertEquals(2, diagnostic.line())
        assertTrue("noSuchField" in diagnostic.message(), diagnostic.message())

        // Through the report builder the same failure ends the report with an error naming it.
        val report = builder.generateReportPdf(
            vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage.V1(
                nibpReportLabel = "NIBP", nibpSubLabel = "",
                clinicInfo = vet.inpulse.core.pdfBuilder.shared.models.common.ReportClinicInfo.V2(ColorArgb(0xFF000000.toInt())),
                examInfo = vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage.ExamInfo.V1("Exam"),
                patientInfo = vet.inpulse.core.pdfBuilder.shared.models.common.ReportPatientInfo.V2(),
                resultsTable = vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage.ResultsTable.V1(
                    "Results", "t", "s", "m", "d", emptyList(),
                    vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage.ResultsTable.Summary("Average", "", "", ""),
                ),
                laudistInfo = vet.inpulse.core.pdfBuilder.shared.models.common.ReportLaudistInfo.V1(),
            ),
            Buffer(),
        )
        // The builder turns the compile failure into an Error result instead of throwing.
        val error = assertIs<ReportPdfBuilderResult.Error>(report)
        // The error text includes the exception's class name, which is how the failure is
        // identified at this level.
        assertTrue(TypstCompilationException::class.java.name in error.message, error.message)
    }

    @Test
    fun onlyPackageDirectoriesInsideTheCacheAreTakenForPurging() {
        // A versioned package directory directly inside the cache root.
        val inside = TypstPackageCacheCleaner.cacheRoot.resolve("preview/cetz/0.3.4")
        // Builds an error diagnostic with only a message; the other fields are left empty or zero.
        fun diagnostic(message: String) = TypstDiagnostic(TypstDiagnostic.Severity.ERROR, message, null, 0, 0, null)

        // The unrelated first diagnostic is skipped, and the directory holding the typst.toml
        // named in the message is returned.
        assertEquals(
            inside,
            TypstPackageCacheCleaner.corruptPackageDir(
                listOf(diagnostic("unrelated"), diagnostic("failed to load package (searched at $inside/typst.toml)")),
            ),
        )
        // A path that climbs out of the cache, or lies elsewhere, is not a cache entry.
        assertNull(TypstPackageCacheCleaner.corruptPackageDir(listOf(diagnostic("searched at $inside/../../../../etc/typst.toml"))))
        assertNull(TypstPackageCacheCleaner.corruptPackageDir(listOf(diagnostic("searched at /tmp/elsewhere/typst.toml"))))
        // Purging a directory outside the cache root does nothing and returns false.
        assertEquals(false, TypstPackageCacheCleaner.purge(java.nio.file.Path.of("/tmp")))
    }

    @Test
    fun aCompileThatOutlastsItsTimeoutReturnsTimeoutWhenTheTimeoutEnds() = runTest(timeout = 120.seconds) {
        // The embedded engine's renderer and the Typst command are both a script that hangs for 20 s.
        val hang = (root / "hang.sh").toNioPath()
        // exec replaces the shell with sleep, so the script stays a single process that hangs for
        // 20 s.
        Files.writeString(hang, "#!/bin/sh\nexec sleep 20\n")
        hang.toFile().setExecutable(true)
        val template = root / "main.typ"
        FileSystem.SYSTEM.write(template) { writeUtf8("Rex\n") }

        // The property points the embedded engine's renderer at the script; it is cleared in
        // finally so no later test inherits it, even if the compile throws.
        System.setProperty("typst.node", hang.toString())
        val embedded = try {
            measureTimedValue { EmbeddedTypstPdfCompiler(root / "fonts").compile(root, template, "{}", root, 1.seconds) }
        } finally {
            System.clearProperty("typst.node")
        }
        // The local compiler is given the same script as its Typst command, so both compilers face
        // the same hang.
        val local = measureTimedValue { LocalTypstPdfCompiler(hang.toString(), root / "fonts").compile(root, template, "{}", root, 1.seconds) }

        // Both compilers must return Timeout well before the script ends: under 10 s, half of the
        // 20 s sleep, with a 1 s timeout.
        for (compile in listOf(embedded, local)) {
            assertEquals(LocalPdfCompilerResult.Timeout, compile.value)
            assertTrue(compile.duration < 10.seconds, "took ${compile.duration}")
        }
    }

    private companion object {
        /**
         * The one key the fake cache serves; any other image URL falls through to the failing
         * downloader.
         */
        const val CLINIC_LOGO_URL = "https://clinic/logo.png"
    }
}

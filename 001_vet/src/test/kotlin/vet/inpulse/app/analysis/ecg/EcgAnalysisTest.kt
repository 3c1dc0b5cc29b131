/*
 * Tests the ECG analysis window end to end on a synthetic ECG. ecgRecord saves a record profile
 * and writes the leads into its signal store at 500 Hz. analyse then starts the analysis the way
 * the profile does and waits for the window's view model to reach a chosen state. The tests check
 * the beats, heart rate, morphology, PDF export and saved report, as well as the segmentation
 * model's window limits, the error and double-press cases, and the report panel's drawing and key
 * handling. Each test builds on a fresh AppTestEnvironment that stop closes, and the tests that
 * open an analysis sign in first.
 */
package vet.inpulse.app.analysis.ecg

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import java.awt.Canvas
import java.awt.event.KeyEvent as AwtKeyEvent
import java.util.Random
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManagerImpl
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters
import vet.inpulse.app.shared.analysis.qtc.QtcCalculatorAlgorithm
import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.core.models.model.EcgLead
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.pdmodel.PDDocument
import org.jetbrains.skia.Bitmap
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.analysis.ecg.services.AnalysisWindowEvent
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisCreator
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisCreatorResult
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModel
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationResult
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationTrainedModelType
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.analysis.ecg.views.hrv.components.HrvParametersAnalysisView
import vet.inpulse.app.analysis.ecg.views.report.components.AnalysisParametersRightPanelView
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.shared.models.PageOrientation
import vet.inpulse.shared.utils.toUuid
import vet.inpulse.signalstore.SignalStore

/**
 * Lead II-like beats at 500 Hz: Gaussian P, QRS and T waves around each R peak (mV), with a little
 * noise. Returns the samples and the R peak positions.
 */
private fun syntheticEcg(seconds: Int, rrSeconds: Double, fs: Int = 500): Pair<FloatArray, List<Int>> {
    // R peaks start at 0.3 s and repeat every rrSeconds while they stay under seconds - 0.3. For
    // example, seconds = 20 and rrSeconds = 0.5 give 39 peaks, from 0.3 s to 19.3 s, near samples
    // 150, 400, 650 and so on; toInt truncates each time to a sample index.
    val rPeaks = generateSequence(0.3) { it + rrSeconds }.takeWhile { it < seconds - 0.3 }.map { (it * fs).toInt() }.toList()
    // A fixed seed makes the noise identical on every run, so the tests' beat-count and
    // segmentation bounds stay reproducible.
    val rnd = Random(3)
    // Unnormalised Gaussian with a peak of 1 at t = c and a width of s seconds; every wave below
    // is a scaled copy of it.
    fun g(t: Double, c: Double, s: Double) = exp(-((t - c) * (t - c)) / (2 * s * s))
    val samples = FloatArray(seconds * fs) { i ->
        val t = i.toDouble() / fs
        // Each sample starts as noise with a standard deviation of 0.01 mV, and then the nearby
        // beats are added on top.
        var v = 0.01 * rnd.nextGaussian()
        for (r in rPeaks) {
            val c = r.toDouble() / fs
            // Beats more than 0.6 s away are skipped. For the RR intervals used here, every wave
            // lies well inside that distance, so the skipped terms are negligible and the loop
            // stays cheap.
            if (kotlin.math.abs(t - c) > 0.6) continue
            // The waves are P (+0.15 mV at 0.2·RR before R), a small Q dip 18 ms before R, R (+1.5
            // mV), S (−0.35 mV 18 ms after) and T (+0.35 mV at 0.4·RR after). With RR = 0.5 s, P
            // falls 100 ms before R and T falls 200 ms after it.
            v += 0.15 * g(t, c - 0.2 * rrSeconds, 0.012) - 0.1 * g(t, c - 0.018, 0.005) + 1.5 * g(t, c, 0.006) -
                0.35 * g(t, c + 0.018, 0.006) + 0.35 * g(t, c + 0.4 * rrSeconds, 0.03)
        }
        v.toFloat()
    }
    return samples to rPeaks
}

/** J9: an ECG record's analysis window: beats and heart rate, morphology, report text, save. */
class EcgAnalysisTest {
    /**
     * The environment is built in a field initialiser, so each test instance gets its own and stop
     * closes it after the test.
     */
    private val program = AppTestEnvironment()
    /**
     * This is a getter rather than a stored value, so the repository and manager are looked up in
     * Koin on every access.
     */
    private val db get() = program.koin.get<ClientDataRepository>()
    private val manager get() = program.koin.get<EcgAnalysisServiceManager>()

    @AfterTest
    fun stop() = program.close()

    /** An ECG record saved from its profile, with [leads] recorded on this computer (as the acquisition stores them). */
    private suspend fun ecgRecord(leads: List<FloatArray>): EcgRecordProfileViewModel = coroutineScope {
        // The random id also names the signal store that the waveform is written into below.
        val profile = EcgRecordProfileViewModel(Uuid.random())
        profile.changeRefCode("ECG-9")
        // Starting the collector UNDISPATCHED subscribes it to onSaved before save() runs, so the
        // saved event cannot be missed.
        val saved = async(start = CoroutineStart.UNDISPATCHED) { profile.onSaved.first() }
        profile.save()
        withTimeout(10.seconds) { saved.await() }
        val id = profile.id.toString()
        // The waveform goes into the record's own store in recordDataFolder under "<id>-ecg", at
        // 500 Hz to match syntheticEcg. The frame count comes from the first lead, so every lead
        // must have the same length.
        SignalStore.open(SignalStore.toStoreName(profile.id), db.recordDataFolder).use { store ->
            store.insertRecord(id)
            store.createEcgWaveform("$id-ecg", id, System.currentTimeMillis(), 500f, leads.size)
            store.insertEcgWaveformData("$id-ecg", leads.first().size, leads)
        }
        profile
    }

    /** Starts the analysis as the profile's "Start analysis" does and waits for its window's view model to finish loading. */
    private suspend fun analyse(profile: EcgRecordProfileViewModel, reportId: Uuid, until: (EcgAnalysisState) -> Boolean = { it is EcgAnalysisState.Ready }): EcgAnalysisViewModel {
        // The test waits for the OpenNew window event before it asks Koin for the view model with
        // this reportId.
        profile.startAnalysis(reportId, KnownSpecies.DOG)
        withTimeout(30.seconds) { manager.analysisWindowEvents.first { it == AnalysisWindowEvent.OpenNew(reportId) } }
        val analysis = program.koin.get<EcgAnalysisViewModel> { parametersOf(reportId) }
        // The default predicate waits for Ready; the error test passes one that also accepts
        // Error.
        withTimeout(60.seconds) { analysis.state.first(until) }
        return analysis
    }

    @Test
    fun aRecordedEcgIsAnalysedItsBeatsAndHeartRateFoundAndTheReportSaved() = runBlocking<Unit> {
        program.signInToClinic()
        // The signed-in vet's profile: the report's cardiologist.
        val now = System.currentTimeMillis()
        // The signed-in user id is required here; the veterinarian saved next carries it as its
        // user link.
        val userId = assertNotNull(program.koin.get<AuthenticationManager>().currentUserId.value).toUuid()
        db.saveVeterinarian(Veterinarian("Dra. Ana", null, null, emptyList(), null, Uuid.random(), false, now, 0, null, null, userId)).getOrThrow()
        // 20 s of beats with a 0.5 s RR interval means 120 bpm and 39 R peaks.
        val (d2, rPeaks) = syntheticEcg(seconds = 20, rrSeconds = 0.5)
        // Three leads scaled 0.5, 1 and 0.3; the middle one carries the full-amplitude synthetic
        // signal.
        val profile = ecgRecord(listOf(FloatArray(d2.size) { d2[it] * 0.5f }, d2, FloatArray(d2.size) { d2[it] * 0.3f }))
        val reportId = Uuid.random()
        val analysis = analyse(profile, reportId)

        // Every beat is found, at 120 bpm.
        val hrv = analysis.hrvViewModel
        // The range 37..39 tolerates up to two undetected beats out of the 39 generated.
        val beats = withTimeout(30.seconds) { hrv.hrvData.first { it.flatten().isNotEmpty() } }.flatten()
        assertTrue(beats.size in rPeaks.size - 2..rPeaks.size, "beats ${beats.size} of ${rPeaks.size}")
        val meanHeartRate = assertNotNull(withTimeout(10.seconds) { hrv.meanHeartRate.first { it != null && it > 0 } })
        // 60 s / 0.5 s RR = 120 bpm, and the test allows 2 bpm either way.
        assertEquals(120.0, meanHeartRate.toDouble(), 2.0)

        // Morphology of the averaged beats of a selection (R 150 samples from its start, T well
        // before its end), segmented by the ONNX model: no wave is guessed.
        val factor = hrv.waveformsInfos.value.downSamplingFactors.first()
        val told = mutableListOf<EcgAnalysisViewModelNotifications>()
        // Notifications are collected from before the analysis is created, so a failure
        // notification sent during creation is not lost.
        val telling = async(start = CoroutineStart.UNDISPATCHED) { analysis.notifications.collect { told += it } }
        analysis.parallelViewModel.createMorphologyAnalysis(2000 / factor..3100 / factor, shouldBePromediated = true)
        // The first morphology analysis created is expected to be numbered 1.
        assertEquals(listOf(1), withTimeout(30.seconds) { analysis.reportConclusionViewModel.analysesNumbers.first { it.isNotEmpty() } })
        // The window reports the outcome, then clears it.
        withTimeout(30.seconds) { analysis.morphologyAnalysisState.first { it == EcgMorphologyAnalysisState.Idle } }
        // The collector is cancelled first so that told no longer changes while the assertion
        // reads it.
        telling.cancel()
        assertEquals(emptyList(), told.filterIsInstance<EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis>())

        // A mini holter screenshot becomes a report page; once it is built the report exports as a
        // PDF that opens in the system viewer.
        analysis.miniHolterViewModel.screenShotAndAddToReport(0..2500 / factor, PageOrientation.PORTRAIT, 6)
        withTimeout(30.seconds) { analysis.reportChartsViewModel.imagePageStates.first { it.isNotEmpty() } }
        withTimeout(120.seconds) { analysis.allPdfPagesIsGenerated.first { it } }
        // The report is no longer busy once its page is built, so the export can start.
        withTimeout(10.seconds) { analysis.ecgReportPdfState.first { it is EcgReportPdfState.Generated } }
        val pdf = program.settings.appData / "ecg-9.pdf"
        analysis.generateReportPdf(pdf)
        // The test polls the fake browser every 100 ms. The PDF counts as exported only once its
        // path appears among the opened files.
        withTimeout(120.seconds) { while (pdf.toString() !in program.browser.opened) delay(100) }
        // Opening the file with PDFBox checks that it is a readable PDF and that the single
        // screenshot page became exactly one page.
        assertEquals(1, PDDocument.load(pdf.toFile()).use { it.numberOfPages })

        // Report text, then save.
        val conclusion = analysis.reportConclusionViewModel
        conclusion.updateComments("Ritmo regular")
        conclusion.updateConclusion("Ritmo sinusal")
        // As in ecgRecord, onSaved is subscribed before saveAnalysis() runs.
        val saved = async(start = CoroutineStart.UNDISPATCHED) { analysis.onSaved.first() }
        analysis.saveAnalysis()
        withTimeout(30.seconds) { saved.await() }

        // getOrThrow rethrows a failed load, and assertNotNull fails the test when no report was
        // stored under reportId.
        val report = assertNotNull(db.loadEcgReport(reportId).getOrThrow())
        assertEquals(profile.id, report.examId)
        assertEquals("Ritmo sinusal", report.conclusion)
        assertEquals("Ritmo regular", report.comments)
        // The analysis must be V1, while the rhythm analysis and its element may be either
        // version. Both versions expose the same fields, so the first element's R indexes and mean
        // rate are read either way.
        val rhythm = assertIs<EcgAnalysis.V1>(report.analysis).rhythmAnalysis
        val element = when (rhythm) {
            is EcgRhythmAnalysis.V1 -> rhythm.list
            is EcgRhythmAnalysis.V2 -> rhythm.list
        }.first()
        val (savedBeats, savedMean) = when (element) {
            is EcgRhythmAnalysis.Element.V1 -> element.rIndexes to element.meanFrequency
            is EcgRhythmAnalysis.Element.V2 -> element.rIndexes to element.meanFrequency
        }
        // The saved beats must meet the same 37..39 bound as the beats shown in the window.
        assertTrue(savedBeats.flatten().size in rPeaks.size - 2..rPeaks.size, "saved beats ${savedBeats.flatten().size}")
        // The saved mean rate must match the one shown in the window within 1 bpm.
        assertEquals(meanHeartRate.toFloat(), savedMean, 1f)
        manager.finishAnalysis(reportId)
    }

    @Test
    fun theSegmentationModelsDelineateABeatAndTheWindowRulesHold() {
        // This test signs in to nothing; it only uses the segmentation model and the morphology
        // creator from Koin.
        val model = program.koin.get<EcgSegmentationModel>()
        val creator = program.koin.get<EcgMorphologyAnalysisCreator>()
        // One averaged beat as the analysis hands it over: an RR interval with R at 40% of it; a
        // dog at 120 bpm and a cat at 200 bpm.
        for ((type, rr) in listOf(SegmentationTrainedModelType.DOG to 0.5, SegmentationTrainedModelType.CAT to 0.3)) {
            val (ecg, rPeaks) = syntheticEcg(seconds = 2, rrSeconds = rr)
            // One beat spans one RR interval in samples, with R at 40% of it: 250 samples with R
            // at 100 for the dog, 150 with R at 60 for the cat.
            val length = (rr * 500).toInt()
            val r = length * 2 / 5
            // The window is cut around the second R peak (near sample 400 for the dog and 300 for
            // the cat), so it starts well after sample 0.
            val beat = ecg.copyOfRange(rPeaks[1] - r, rPeaks[1] - r + length)
            val found = assertIs<EcgMorphologyAnalysisCreatorResult.Success>(creator.create(type, 0..beat.size, beat))
            assertEquals(emptyList(), found.missingWaves)
            with(found.markersIndexes) {
                // Expected wave centres inside the window: dog P at 50 and T at 200, cat P at 30
                // and T at 120. Each must fall inside its detected onset–offset span.
                val p = r - (0.2 * rr * 500).toInt()
                val t = r + (0.4 * rr * 500).toInt()
                assertTrue(p in pInit..pEnd && r in qrsInit..qrsEnd && t in tInit..tEnd, "$type $this")
                // The waves must also come in order, P then QRS then T, without overlapping.
                assertTrue(pEnd <= qrsInit && qrsEnd <= tInit, "$type $this")
            }
        }
        // A 300-sample rising ramp from 0 towards 1, used only for the window-limit checks below.
        val beat = FloatArray(300) { it / 300f }
        // A flat line has no wave: all three are placed evenly over the window and reported missing.
        val flat = assertIs<EcgMorphologyAnalysisCreatorResult.Success>(
            creator.create(SegmentationTrainedModelType.DOG, 0..300, FloatArray(300))
        )
        assertEquals(listOf(EcgSegmentationModel.Wave.P, EcgSegmentationModel.Wave.QRS, EcgSegmentationModel.Wave.T), flat.missingWaves)
        // These are the fixed fallback markers expected for a 300-sample window when no wave is
        // found.
        with(flat.markersIndexes) { assertEquals(listOf(42, 84, 128, 170, 214, 256), listOf(pInit, pEnd, qrsInit, qrsEnd, tInit, tEnd)) }

        // The window must fit the model; a window past the signal's end and a species without a model fail.
        assertEquals(SegmentationResult.Error.SignalTooShort(100), model.segment(SegmentationTrainedModelType.DOG, beat, 0, 99))
        assertEquals(SegmentationResult.Error.SignalTooLong(400), model.segment(SegmentationTrainedModelType.CAT, FloatArray(401), 0, 401))
        // Starting at 250 with a length of 100 reaches 350, past the 300-sample signal, so
        // segmentation fails.
        assertIs<SegmentationResult.Error.Failed>(model.segment(SegmentationTrainedModelType.DOG, beat, 250, 100))
        // HORSE has no trained model, so the request fails even though the window is valid.
        assertIs<SegmentationResult.Error.Failed>(model.segment(SegmentationTrainedModelType.HORSE, beat, 0, 300))
    }

    @Test
    fun aRecordWithoutLeadTwoEndsTheAnalysisInError() = runBlocking<Unit> {
        program.signInToClinic()
        // Only one lead is recorded, so there is no lead II for the analysis to use.
        val profile = ecgRecord(listOf(syntheticEcg(seconds = 5, rrSeconds = 0.5).first))
        val reportId = Uuid.random()
        // The predicate also accepts Ready, so a wrong outcome fails on the assertion below
        // instead of timing out.
        val analysis = analyse(profile, reportId) { it == EcgAnalysisState.Error || it is EcgAnalysisState.Ready }
        assertEquals(EcgAnalysisState.Error, analysis.state.value)
        manager.finishAnalysis(reportId)
        // Finishing must also remove the failed analysis from currentAnalyses.
        withTimeout(10.seconds) { manager.currentAnalyses.first { reportId !in it } }
    }

    @Test
    fun startAnalysisPressedTwiceOpensOneWindow() = runBlocking<Unit> {
        program.signInToClinic()
        val profile = ecgRecord(listOf(syntheticEcg(seconds = 5, rrSeconds = 0.5).first))
        val reportId = Uuid.random()
        val events = mutableListOf<AnalysisWindowEvent>()
        // Events are recorded from before the first press, so every OpenNew sent for either press
        // is counted.
        val watching = async(start = CoroutineStart.UNDISPATCHED) { manager.analysisWindowEvents.collect { events += it } }
        profile.startAnalysis(reportId, KnownSpecies.DOG)
        profile.startAnalysis(reportId, KnownSpecies.DOG)
        withTimeout(30.seconds) { while (AnalysisWindowEvent.OpenNew(reportId) !in events) delay(50) }
        // The second press finds the analysis being made, or open, and opens no second window.
        delay(2.seconds)
        watching.cancel()
        assertEquals(1, events.count { it == AnalysisWindowEvent.OpenNew(reportId) })
        manager.finishAnalysis(reportId)
    }

    @Test
    fun aRecordWithoutBeatsIsAnalysedAndItsHrvParametersStillDraw() = runBlocking<Unit> {
        program.signInToClinic()
        // What the virtual device records: a 1 Hz, 1 mV sine on every lead, no QRS in it.
        val sine = FloatArray(10 * 500) { sin(2 * PI * it / 500).toFloat() }
        val reportId = Uuid.random()
        val analysis = analyse(ecgRecord(listOf(sine, sine, sine)), reportId)
        val hrv = analysis.hrvViewModel
        // Once Ready, hrvData is read at once: with no beats it is expected to hold no R indexes.
        assertEquals(emptyList(), hrv.hrvData.value.flatten())

        // The HRV parameters tab, with the histogram of no RR intervals.
        val histogram = withTimeout(10.seconds) { hrv.histogram.first { it.absoluteData.isNotEmpty() } }
        val chartConfig = program.koin.get<AppPreferences>().chartConfig.first()
        val scene = ImageComposeScene(1200, 900, Density(1f)) {
            HrvParametersAnalysisView(
                analysisInterval = hrv.analysisInterval.value,
                rrList = hrv.rrList.value,
                histogram = histogram,
                chartConfig = chartConfig,
                parameters = hrv.parameters.value,
                onBackToDataRequest = {},
                onHistogramSettingsRequest = {},
                onAttachScreenshotToReport = {},
            )
        }
        // A single render is enough to show that drawing with empty RR data throws nothing.
        scene.render()
        scene.close()
        manager.finishAnalysis(reportId)
    }

    @Test
    fun theReportPanelDrawsTheLaudistCommentsAndConclusionFields() {
        val scene = ImageComposeScene(700, 900, Density(1f)) {
            MaterialTheme {
                Row(Modifier.fillMaxSize()) {
                    AnalysisParametersRightPanelView(
                        modifier = Modifier.weight(1f),
                        comments = "Ritmo regular",
                        conclusion = "Ritmo sinusal",
                        selectedParameters = emptyList(),
                        suggestedParametersToAnimate = emptyList(),
                        laudistName = "Dra. Ana",
                        shouldShowLaudist = true,
                        laudistError = null,
                        onOpenLaudistPickerRequest = {},
                        onClearLaudistRequest = {},
                        onCommentsChanged = {},
                        onConclusionChanged = {},
                        onParameterChanged = { _, _ -> },
                        onAddCustomParameterRequest = {},
                        onRemoveParameterRequest = {},
                        onOpenOtherParametersTableRequest = {},
                        onOpenPhraseBankRequest = {},
                        onDetachPhraseBankTextField = {},
                    )
                }
            }
        }
        // Rendering into a Skia bitmap lets the test read the drawn pixels back.
        val bitmap = Bitmap.makeFromImage(scene.render())
        scene.close()
        // The fields draw their outlines and texts over the card: the panel is not one flat colour.
        val colours = (20 until 600 step 4).flatMap { x -> (20 until 880 step 4).map { y -> bitmap.getColor(x, y) } }.toSet()
        assertTrue(colours.size > 10, "${colours.size} colours")
    }

    /**
     * The opt-in is needed for the scene's sendKeyEvent call.
     */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun lettersTypedIntoTheReportConclusionStayThereAndDoNotSwitchTheModule() = runBlocking<Unit> {
        program.signInToClinic()
        val (d2, _) = syntheticEcg(seconds = 5, rrSeconds = 0.5)
        val reportId = Uuid.random()
        val analysis = analyse(ecgRecord(listOf(d2, d2, d2)), reportId)
        // The test starts on the report tab so that D and A move to its neighbours and back.
        analysis.setSelectedModule(EcgAnalysisModules.REPORT)
        // Compose state, so the text reported by onConclusionChanged flows back into the field on
        // the next recomposition.
        var conclusion by mutableStateOf("")
        val windowFocus = FocusRequester()
        val scene = ImageComposeScene(700, 900, Density(1f)) {
            MaterialTheme {
                // The analysis window's A/D module keys around the report tab's panel, as EcgAnalysisScreen has them.
                Row(Modifier.fillMaxSize().focusRequester(windowFocus).onKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown) {
                        when (keyEvent.key) {
                            Key.A -> { analysis.goToPrev(); true }
                            Key.D -> { analysis.goToNext(); true }
                            else -> false
                        }
                    } else false
                }) {
                    AnalysisParametersRightPanelView(
                        modifier = Modifier.weight(1f),
                        comments = "",
                        conclusion = conclusion,
                        selectedParameters = emptyList(),
                        suggestedParametersToAnimate = emptyList(),
                        laudistName = "Dra. Ana",
                        shouldShowLaudist = true,
                        laudistError = null,
                        onOpenLaudistPickerRequest = {},
                        onClearLaudistRequest = {},
                        onCommentsChanged = {},
                        onConclusionChanged = { conclusion = it },
                        onParameterChanged = { _, _ -> },
                        onAddCustomParameterRequest = {},
                        onRemoveParameterRequest = {},
                        onOpenOtherParametersTableRequest = {},
                        onOpenPhraseBankRequest = {},
                        onDetachPhraseBankTextField = {},
                    )
                }
            }
        }
        // Any AWT component can serve as the source for the native key events built below.
        val source = Canvas()
        // Each letter is sent as pressed, typed and released events, as AWT delivers them. The
        // typed event has no key code and an Unknown Compose type, and the scene renders after
        // each event so focus and text changes take effect.
        fun type(code: Int, char: Char) {
            for (id in listOf(AwtKeyEvent.KEY_PRESSED, AwtKeyEvent.KEY_TYPED, AwtKeyEvent.KEY_RELEASED)) {
                val keyCode = if (id == AwtKeyEvent.KEY_TYPED) AwtKeyEvent.VK_UNDEFINED else code
                val type = when (id) {
                    AwtKeyEvent.KEY_PRESSED -> KeyEventType.KeyDown
                    AwtKeyEvent.KEY_RELEASED -> KeyEventType.KeyUp
                    else -> KeyEventType.Unknown
                }
                val awt = AwtKeyEvent(source, id, 0, 0, keyCode, char)
                scene.sendKeyEvent(KeyEvent(Key(keyCode), type, char.code, nativeEvent = awt))
                scene.render()
            }
        }
        // The first render composes the scene; requesting focus and rendering again put focus on
        // the Row, not on a text field.
        scene.render()
        // With no text field focused the keys switch modules: D to the PDF tab, A back to the report.
        windowFocus.requestFocus()
        scene.render()
        // From REPORT, goToNext is expected to reach PDF and goToPrev to return to REPORT.
        type(AwtKeyEvent.VK_D, 'd')
        assertEquals(EcgAnalysisModules.PDF, analysis.selectedModule.value)
        type(AwtKeyEvent.VK_A, 'a')
        assertEquals(EcgAnalysisModules.REPORT, analysis.selectedModule.value)

        // Typed into the conclusion field (clicked at its middle), the same letters are text and the tab stays.
        scene.sendPointerEvent(PointerEventType.Press, Offset(350f, 420f))
        scene.sendPointerEvent(PointerEventType.Release, Offset(350f, 420f))
        scene.render()
        type(AwtKeyEvent.VK_A, 'a')
        assertEquals(EcgAnalysisModules.REPORT, analysis.selectedModule.value)
        type(AwtKeyEvent.VK_D, 'd')
        // Both letters became text, and neither switched the module.
        assertEquals("ad", conclusion)
        assertEquals(EcgAnalysisModules.REPORT, analysis.selectedModule.value)
        scene.close()
        manager.finishAnalysis(reportId)
    }

    @Test
    fun aMorphologyAnalysisRestoredWithEditedParametersKeepsThemUntilAMarkerMoves() = runBlocking<Unit> {
        // One second of signal at RR 0.5 s holds a single R peak near sample 150, inside the
        // 135..165 markers.
        val beat = syntheticEcg(seconds = 1, rrSeconds = 0.5).first
        val markers = EcgMorphologyMarkersIndexes(50, 80, 135, 165, 200, 290)
        // A saved analysis whose P reference and T peak the user edited away from the signal.
        val edited = EcgMorphologyParameters.empty().copy(pRef = 0.77f, tPeak = 1.23f)
        val leads = listOf(EcgLead.D1, EcgLead.D2, EcgLead.D3, EcgLead.aVF)
        // A private scope drives the manager and is cancelled at the end of the test.
        val scope = CoroutineScope(Dispatchers.Default)
        val morphology = EcgMorphologyAnalysisManagerImpl(
            1, 0, 0..beat.lastIndex, leads.associateWith { beat }, false, 500f, scope, emptyList(),
            QtcCalculatorAlgorithm.Matsunaga, EcgComplexAxisMethod.SANTILLI,
            leads.associateWith { markers }, leads.associateWith { edited },
        )
        // The wait gives any initial recalculation time to run, so the assertion shows that the
        // restored values survive it.
        delay(1.seconds)
        val restored = morphology.parameters.value.getValue(EcgLead.D2)
        assertEquals(0.77f to 1.23f, restored.pRef to restored.tPeak)

        // Moving the P onset measures the reference at the new marker again.
        morphology.updateMarker(EcgMorphologyComplexMarkerType.P_INIT, 60, EcgLead.D2)
        // After P_INIT moves to sample 60 on D2, pRef is expected to become exactly that sample's
        // value.
        withTimeout(10.seconds) { morphology.parameters.first { it.getValue(EcgLead.D2).pRef == beat[60] } }
        scope.cancel()
    }
}

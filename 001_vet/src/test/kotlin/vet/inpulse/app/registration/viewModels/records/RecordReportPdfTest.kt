/*
 * Drives the NIBP, anaesthetic and ECG record profile view models through a PDF export inside a
 * fresh AppTestEnvironment and checks the results from outside. Each test signs in and saves a
 * record through its profile. It then writes extra rows straight into ClientDataRepository or the
 * backend stub's store, calls exportPdf, and polls program.browser.opened until the output path
 * shows up there. PDFBox reads the written file back so its text or bytes can be compared. One
 * test instead switches the PDF engine preference to the server and expects a BuildFailed
 * notification, with nothing opened.
 */
package vet.inpulse.app.registration.viewModels.records

import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileNotification
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.savePatient
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.TelemedicineReportRequest
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.signalstore.SignalStore
import vet.inpulse.stubs.backend.StoredObject

/** J10: the ECG, NIBP and anaesthetic record profiles export their report as a PDF and open it. */
class RecordReportPdfTest {
    /**
     * One environment per test instance, closed by stop after every test, so koin, the backend
     * stub and the browser's opened list start empty in each test.
     */
    private val program = AppTestEnvironment()
    /**
     * A getter, so the repository is looked up from koin at each use rather than held.
     */
    private val db get() = program.koin.get<ClientDataRepository>()

    @AfterTest
    fun stop() = program.close()

    /** The record's data as the acquisition leaves it on this computer (not uploaded yet). */
    private suspend fun acquiredHere(recordId: Uuid) =
        SignalStore.open(SignalStore.toStoreName(recordId), db.recordDataFolder).use { it.insertRecord(recordId.toString()) }

    /**
     * The same three index values fill both index slots of the NIBP result; no test reads them
     * back.
     */
    private fun indexes() = BloodPressureIndexes(BloodPressureIndex.Systolic(10), BloodPressureIndex.Mean(20), BloodPressureIndex.Diastolic(30))

    /**
     * Returns a saved NIBP profile for the patient, with one result and a local signal store entry
     * added directly. The wait on selectedPatient before save makes sure the load has landed, so
     * the saved record carries that patient.
     */
    private suspend fun nibpRecordOf(patientId: Uuid): NibpRecordProfileViewModel = coroutineScope {
        val profile = NibpRecordProfileViewModel(Uuid.random())
        profile.load(patientId)
        profile.changeRefCode("PNI-7")
        profile.changeConclusion("Normotenso")
        withTimeout(10.seconds) { profile.selectedPatient.first { it?.id == patientId } }
        // Started UNDISPATCHED so the collector is subscribed before save runs; an onSaved
        // emission made during save would otherwise be missed, and the await would time out.
        val saved = async(start = CoroutineStart.UNDISPATCHED) { profile.onSaved.first() }
        profile.save()
        withTimeout(10.seconds) { saved.await() }
        // The result is timed one minute before now; its systolic 131 is the figure later searched
        // for in the exported text.
        val now = System.currentTimeMillis()
        db.saveNibpResult(
            NibpResultElement(
                null, now - 60_000, BloodPressures(BloodPressure.Systolic(131), BloodPressure.Mean(97), BloodPressure.Diastolic(74)),
                0, indexes(), indexes(), 40, false, null, null, null, null,
            ),
            profile.id,
        ).getOrThrow()
        // Done last, once the record id exists in the repository, so the export finds both the
        // stored result and a local signal store for it.
        acquiredHere(profile.id)
        profile
    }

    /**
     * Extracts the text of every page with PDFBox; the callers' substring checks rely on names and
     * numbers surviving as plain text.
     */
    private fun pdfText(path: Path): String =
        PDDocument.load(path.toFile()).use { PDFTextStripper().getText(it) }

    /**
     * Exports with [export] and waits until the program hands [path] to the system viewer (the
     * test's ResourceOpener), or tells of a failure among the profile's [notifications].
     */
    private suspend fun <N> exportAndWaitOpened(path: Path, notifications: Flow<N>, export: (Path) -> Unit) = coroutineScope {
        // Every notification the profile emits while waiting is kept; any one of them ends the
        // wait early and is printed in the failure message.
        val told = mutableListOf<N>()
        // Subscribed before export is called, so a failure notification emitted at once is still
        // caught.
        val collecting = async(start = CoroutineStart.UNDISPATCHED) { notifications.collect { told += it } }
        export(path)
        // Polls every 100 ms for up to 120 s and stops when the path is opened or as soon as any
        // notification has arrived; running out of time throws instead of reaching the assertion.
        withTimeout(120.seconds) { while (path.toString() !in program.browser.opened && told.isEmpty()) delay(100) }
        // The endless collect must be cancelled, or coroutineScope would wait on it and never
        // return.
        collecting.cancel()
        assertTrue(path.toString() in program.browser.opened, "not opened: $told")
    }

    @Test
    fun theNibpAndAnestheticProfilesExportTheirReportLocallyAndOpenIt() = runBlocking<Unit> {
        program.signInToClinic()
        val rex = program.savePatient("Rex")
        val reports = program.settings.appData

        val nibp = nibpRecordOf(rex)
        val nibpPdf = reports / "pni-7.pdf"
        exportAndWaitOpened(nibpPdf, nibp.notifications, nibp::exportPdf)
        val nibpText = pdfText(nibpPdf)
        // Patient name, saved systolic value and conclusion must all be present, so the report
        // combines the profile, its patient and the stored result.
        assertTrue("Rex" in nibpText && "131" in nibpText && "Normotenso" in nibpText, nibpText)
        // After the file is opened, the export button state has 10 s to return to Idle.
        assertEquals(ButtonState.Idle, withTimeout(10.seconds) { nibp.pdfExportState.first { it == ButtonState.Idle } })

        val anesthetic = AnestheticRecordProfileViewModel(Uuid.random())
        anesthetic.load(rex)
        anesthetic.changeRefCode("ANE-7")
        anesthetic.changeCardiacFrequency(92)
        anesthetic.changePreAnestheticMedication("Acepromazina")
        withTimeout(10.seconds) { anesthetic.selectedPatient.first { it?.id == rex } }
        val saved = async(start = CoroutineStart.UNDISPATCHED) { anesthetic.onSaved.first() }
        anesthetic.save()
        withTimeout(10.seconds) { saved.await() }
        // Saved after the profile so it is attached to the saved record id; its text "Bolus extra"
        // must reach the anaesthetic report.
        db.saveMonitorEvent(MonitorEventElement(System.currentTimeMillis(), "Bolus extra", MonitorEventType.CUSTOM, null), anesthetic.id).getOrThrow()
        acquiredHere(anesthetic.id)

        val anestheticPdf = reports / "ane-7.pdf"
        exportAndWaitOpened(anestheticPdf, anesthetic.notifications, anesthetic::exportPdf)
        val anestheticText = pdfText(anestheticPdf)
        assertTrue("Rex" in anestheticText && "92" in anestheticText && "Acepromazina" in anestheticText, anestheticText)
        assertTrue("Bolus extra" in anestheticText, anestheticText)
    }

    @Test
    fun anEcgRecordWhoseRemoteReportIsDoneExportsTheCentersPdf() = runBlocking<Unit> {
        program.signInToClinic()
        val ecg = EcgRecordProfileViewModel(Uuid.random())
        ecg.changeRefCode("ECG-7")
        val saved = async(start = CoroutineStart.UNDISPATCHED) { ecg.onSaved.first() }
        ecg.save()
        withTimeout(10.seconds) { saved.await() }

        // The telemedicine center's report, already in object storage.
        val reportPdf = java.io.ByteArrayOutputStream().also { out ->
            PDDocument().use { doc -> doc.addPage(org.apache.pdfbox.pdmodel.PDPage()); doc.save(out) }
        }.toByteArray()
        // The report URL saved below points at this key under the stub's storage path, so the
        // export downloads exactly these bytes.
        val key = "telemedicine_centers/report-of-${ecg.id}.pdf"
        program.backend.backend.store.write {
            // The stub keeps object data base64-encoded, along with its content type.
            it.objects[key] = StoredObject(Base64.getEncoder().encodeToString(reportPdf), "", "application/pdf", 0)
        }
        val reportId = Uuid.random()
        val now = System.currentTimeMillis()
        // Stores the request as Reported, with the storage URL as its report link, straight into
        // the local repository.
        db.saveEcgRemoteReport(
            TelemedicineReportRequest.Reported(
                reportId, RecordType.ECG_RECORD, ecg.id, Uuid.random(), "Central", now, false, now,
                "${program.backend.baseUrl}/storage/$key", "", "Ritmo sinusal", Uuid.random(), "Dra. Ana", now, null, null,
            )
        ).getOrThrow()
        // exportPdf is given this report id, so the profile must list the report before the export
        // starts.
        withTimeout(10.seconds) { ecg.remoteReports.first { reports -> reports.any { it.id == reportId } } }

        val pdf = program.settings.appData / "ecg-7.pdf"
        ecg.exportPdf(reportId, pdf)
        // No notifications are collected here; the wait ends only when the file is opened or after
        // 30 s.
        withTimeout(30.seconds) { while (pdf.toString() !in program.browser.opened) delay(100) }
        // Byte-for-byte equality shows the center's PDF is written as downloaded, not built
        // locally.
        assertTrue(db.fileSystem.read(pdf) { readByteArray() }.contentEquals(reportPdf))
    }

    @Test
    fun withTheServerEngineChosenAnUnreachableReportBuilderEndsInAFailureAndNothingOpens() = runBlocking<Unit> {
        program.signInToClinic()
        val preferences = program.koin.get<AppPreferences>()
        // The preference is set and then awaited on its flow, so the export below sees the server
        // engine.
        preferences.setPdfGenerationEngine(PdfGenerationEngine.SERVER)
        withTimeout(10.seconds) { preferences.pdfGenerationEngine.first { it == PdfGenerationEngine.SERVER } }

        val nibp = nibpRecordOf(program.savePatient("Rex"))
        val notifications = mutableListOf<NibpRecordProfileNotification>()
        val collecting = async(start = CoroutineStart.UNDISPATCHED) { nibp.notifications.collect { notifications += it } }
        val pdf = program.settings.appData / "server.pdf"
        nibp.exportPdf(pdf)
        // Waits for any FailedToBuildPdf; the assertion below then requires exactly one of them,
        // and of the BuildFailed kind.
        withTimeout(60.seconds) { while (notifications.none { it is NibpRecordProfileNotification.FailedToBuildPdf }) delay(100) }
        collecting.cancel()
        assertIs<NibpRecordProfileNotification.FailedToBuildPdf.BuildFailed>(notifications.single { it is NibpRecordProfileNotification.FailedToBuildPdf })
        // Checked only after the failure has arrived: the path must never have been handed to the
        // viewer.
        assertTrue(pdf.toString() !in program.browser.opened)
    }
}

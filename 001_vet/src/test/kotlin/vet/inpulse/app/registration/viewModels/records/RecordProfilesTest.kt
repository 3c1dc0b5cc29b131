package vet.inpulse.app.registration.viewModels.records

import java.security.MessageDigest
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionId
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileViewModel
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventId
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventProfileViewModel
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileNotification
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.app.shared.analysis.downloader.recordData.objectStorage.OrganizationObjectStorageRecordDataDownloader
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.savePatient
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.core.client.cloudSync.SyncDownloadErrorCause
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.DrugItem
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.model.Patient
import vet.inpulse.signalstore.SignalStore
import vet.inpulse.stubs.backend.StoredObject

/** J3: exam records created, edited, listed and deleted in their profiles; their data downloaded. */
class RecordProfilesTest {
    private val program = AppTestEnvironment()
    private val db get() = program.koin.get<ClientDataRepository>()

    @AfterTest
    fun stop() = program.close()

    @Test
    fun anAnestheticRecordIsCreatedGetsATransEventAndDrugIsListedReopenedAndDeleted() = runBlocking<Unit> {
        program.signInToClinic()
        val rex = program.savePatient("Rex")
        val id = Uuid.random()

        val created = AnestheticRecordProfileViewModel(id)
        // null: no patient preset, unlike load(rex) in the next test.
        created.load(null)
        created.changeRefCode("ANE-7")
        created.changeProcedureDescription("Ovariohisterectomia")
        created.changeCardiacFrequency(92)
        // The patient is picked in the patient list, which answers on the event bus.
        withTimeout(10.seconds) {
            // The pick is resent every 50 ms until the profile shows it, because a pick sent
            // before the profile listens on the bus is lost. The 10 s timeout bounds the loop.
            while (created.selectedPatient.value?.id != rex) {
                program.koin.get<RegistrationAppEventBus>().sendEvent(RegistrationAppEvent.PatientPicked(id, rex))
                delay(50)
            }
        }
        val saved = async(start = CoroutineStart.UNDISPATCHED) { created.onSaved.first() }
        created.save()
        // onSaved carries the saved record's id.
        assertEquals(id, withTimeout(10.seconds) { saved.await() })

        // Trans tab: an event of the anaesthesia.
        val event = MonitorEventProfileViewModel(MonitorEventId(Uuid.random(), id))
        event.selectEventType(MonitorEventType.CUSTOM)
        event.setCustomEventDescription("Bolus extra")
        event.setDateTime(System.currentTimeMillis())
        withTimeout(10.seconds) { event.validationState.first { it.isValid } }
        val eventSaved = async(start = CoroutineStart.UNDISPATCHED) { event.onSaved.first() }
        event.save()
        withTimeout(10.seconds) { eventSaved.await() }

        // Trans tab: a drug given, picked in the drugs list (which answers on the event bus).
        val infusion = MonitorDrugInfusionProfileViewModel(MonitorDrugInfusionId(Uuid.random(), id))
        // The drugs table as the static data sync leaves it.
        db.saveDrugs(listOf(Drug(7, "Propofol", "", "Propofol", "", "Propofol", "", true, emptyList(), DrugDosageUnit.MG_PER_KG))).getOrThrow()
        // Only one Single item exists, made from the drug saved above.
        val drug = db.listAllDrugItems().getOrThrow().filterIsInstance<DrugItem.Single>().single()
        withTimeout(10.seconds) {
            // Same resend loop as the patient pick: the infusion profile may not listen on the bus
            // yet.
            while (infusion.selectedDrugItem.value == null) {
                program.koin.get<RegistrationAppEventBus>().sendEvent(RegistrationAppEvent.DrugItemPicked(infusion.receiverId, drug))
                delay(50)
            }
        }
        // Text "4" is stored as 4f for drug 7 (checked below).
        infusion.setAmount(drug.drug.id, "4")
        infusion.setStartTime(10, 5)
        withTimeout(10.seconds) { infusion.validationState.first { it.isValid } }
        val infusionSaved = async(start = CoroutineStart.UNDISPATCHED) { infusion.onSaved.first() }
        infusion.save()
        withTimeout(10.seconds) { infusionSaved.await() }

        // The exams list shows it, with its patient.
        val list = program.koin.get<RecordListViewModel>().listStatus
        val row = withTimeout(10.seconds) {
            // Earlier Success lists without the record are skipped until the new record shows up.
            list.first { s -> (s as? FilteredListAdapter.ListStatus.Success)?.itemList.orEmpty().any { it.recordId == id } }
        }.let { s -> (s as FilteredListAdapter.ListStatus.Success).itemList.single { it.recordId == id } }
        assertEquals("ANE-7", row.refCode)
        assertEquals(rex, row.patientId)

        // Opened again from the list: the fields come back, and the event is in the record.
        val reopened = AnestheticRecordProfileViewModel(id)
        reopened.load(null)
        // The form is filled field by field; the cardiac frequency comes after the others here.
        assertEquals(92, withTimeout(10.seconds) { reopened.cardiacFrequency.first { it != null } })
        assertEquals("ANE-7", reopened.refCode.value)
        assertEquals("Ovariohisterectomia", reopened.procedureDescription.value)
        val full = db.loadFullAnestheticRecord(id).getOrThrow()!!
        assertEquals("Bolus extra", full.eventList.single().eventDescription)
        assertEquals(drug.drug.id to 4f, full.drugInfusionList.single().let { it.drugId to it.amount })

        val deleted = async(start = CoroutineStart.UNDISPATCHED) { reopened.onDeleted.first() }
        reopened.delete()
        withTimeout(10.seconds) { deleted.await() }
        // After deletion the record's observation emits null.
        assertNull(db.observeRecord(id).first())
    }

    @Test
    fun aPatientPickedInTheProfileStaysWhenTheProfileIsShownAgain() = runBlocking<Unit> {
        program.signInToClinic()
        val rex = program.savePatient("Rex")
        val mia = program.savePatient("Mia")
        val id = Uuid.random()
        // Opened from Rex's profile, then Mia picked in the patient list (which answers on the event bus).
        val profile = AnestheticRecordProfileViewModel(id)
        profile.load(rex)
        withTimeout(10.seconds) { profile.selectedPatient.first { it?.id == rex } }
        withTimeout(10.seconds) {
            // Resent until Mia replaces Rex, which load(rex) set above.
            while (profile.selectedPatient.value?.id != mia) {
                program.koin.get<RegistrationAppEventBus>().sendEvent(RegistrationAppEvent.PatientPicked(id, mia))
                delay(50)
            }
        }
        // Back from the list, the screen loads the profile again with the patient it was opened with.
        profile.load(rex)
        // Gives a second load time to act; checking at once could pass even if the reload later
        // put Rex back.
        delay(1.seconds)
        assertEquals(mia, profile.selectedPatient.value?.id)
    }

    @Test
    fun downloadDataFetchesTheRecordsFileFromObjectStorageOnce() = runBlocking<Unit> {
        val clinic = program.signInToClinic()
        val id = Uuid.random()
        // The record's signal store as the computer that acquired it uploaded it.
        val elsewhere = db.recordDataFolder.parent!! / "elsewhere"
        SignalStore.open(SignalStore.toStoreName(id), elsewhere).use { it.insertRecord(id.toString()) }
        val bytes = db.fileSystem.read(elsewhere / SignalStore.toStoreName(id)) { readByteArray() }
        // Lowercase hex, two digits per byte; the same value goes into the stored object and the
        // record info.
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        // The first three characters of the clinic id, then the whole id: for id "abc123…",
        // "organizations/abc/abc123…/records/<id>/data".
        val key = "organizations/${clinic.id.take(3)}/${clinic.id}/records/$id/data"
        // Objects are kept Base64-encoded.
        program.backend.backend.store.write { it.objects[key] = StoredObject(Base64.getEncoder().encodeToString(bytes), md5, "application/octet-stream", 0) }

        val profile = NibpRecordProfileViewModel(id)
        val saved = async(start = CoroutineStart.UNDISPATCHED) { profile.onSaved.first() }
        // The record must exist before its data info can be updated.
        profile.save()
        withTimeout(10.seconds) { saved.await() }
        // The record as another computer of the clinic synced it: its data is in object storage.
        db.updateRecordDataInfo(id, "${program.backend.baseUrl}/storage/$key", md5, 0).getOrThrow()

        // Opening the record starts the download; the data file lands in the record data folder.
        profile.load(null)
        withTimeout(20.seconds) { profile.hasData.first { it } }
        val file = db.recordDataFolder / SignalStore.toStoreName(id)
        // Byte-for-byte the file uploaded from elsewhere.
        assertTrue(db.fileSystem.read(file) { readByteArray() }.contentEquals(bytes))
        assertIs<SyncDownloadProgress.Completed>(profile.dataDownloadProgress.value)

        // Asking again (every reload of the profile does) finds the copy up to date: the data never
        // stops being available in between.
        profile.downloadData()
        // A second request may report either state; both leave the data available.
        assertTrue(profile.dataDownloadProgress.value.let { it is SyncDownloadProgress.Completed || it is SyncDownloadProgress.AlreadyDownloaded })
        assertTrue(profile.hasData.value)
    }

    @Test
    fun aRecordWithoutUploadedDataHasNothingToDownloadUnlessItWasAcquiredHere() = runBlocking<Unit> {
        program.signInToClinic()
        val downloader = program.koin.get<OrganizationObjectStorageRecordDataDownloader>()

        val empty = NibpRecordProfileViewModel(Uuid.random())
        val notifications = mutableListOf<NibpRecordProfileNotification>()
        // Notifications are collected into a list because the download error arrives after
        // downloadData() returns.
        val collecting = async(start = CoroutineStart.UNDISPATCHED) { empty.notifications.collect { notifications += it } }
        val saved = async(start = CoroutineStart.UNDISPATCHED) { empty.onSaved.first() }
        empty.save()
        withTimeout(10.seconds) { saved.await() }
        empty.downloadData()
        // No data url on the record ends the download with FILE_URL_NOT_FOUND.
        val error = assertIs<SyncDownloadProgress.Error>(withTimeout(10.seconds) { downloader.observeDownload(empty.id).first { it is SyncDownloadProgress.Error } })
        assertEquals(SyncDownloadErrorCause.FILE_URL_NOT_FOUND, error.cause)
        withTimeout(10.seconds) { while (NibpRecordProfileNotification.DownloadDataError !in notifications) delay(50) }
        // runBlocking waits for its children; the collector is cancelled so the test can end.
        collecting.cancel()

        // Data acquired on this computer and not uploaded yet is the record's data already.
        val acquired = NibpRecordProfileViewModel(Uuid.random())
        val savedAcquired = async(start = CoroutineStart.UNDISPATCHED) { acquired.onSaved.first() }
        acquired.save()
        withTimeout(10.seconds) { savedAcquired.await() }
        // The store is written straight into the record data folder, as an acquisition on this
        // computer leaves it.
        SignalStore.open(SignalStore.toStoreName(acquired.id), db.recordDataFolder).use { it.insertRecord(acquired.id.toString()) }
        acquired.downloadData()
        // Local data counts as downloaded, with no error.
        withTimeout(10.seconds) { downloader.observeDownload(acquired.id).first { it is SyncDownloadProgress.AlreadyDownloaded } }
    }
}

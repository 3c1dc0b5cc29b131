package vet.inpulse.core.client.persistence.implementation

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.FullAnestheticRecord
import vet.inpulse.signalstore.SignalStore
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal suspend fun ClientDataRepositoryImpl.loadFullAnestheticRecordDetails(record: AnestheticRecord, recordId: Uuid): FullAnestheticRecord {
    // The function returns only after every async child has finished.
    return coroutineScope {
        // The patient is loaded before any child coroutine starts, and getOrThrow cancels the
        // whole scope on failure; a record without a patient id gets a null patient.
        val patient = record.patientId?.let { loadFullPatient(it).getOrThrow() }
        // Each lookup runs concurrently within coroutineScope, so a failure in any one cancels the
        // others and is rethrown from this function.
        val aux1Async = async { loadAux1(record) }
        val aux2Async = async { loadAux2(record) }
        val establishmentAsync = async { loadEstablishment(record) }
        val responsibleAsync = async { loadResponsible(record) }
        val surgeonAsync = async { loadSurgeon(record) }
        val nibpListAsync = async { loadNibpList(recordId) }
        val drugListAsync = async { loadDrugList(recordId) }
        val eventsAsync = async { loadEvents(recordId) }

        val storeName = SignalStore.Companion.toStoreName(recordId)
        // Signal data is only read when the record's signal store exists on disk
        val result = if (fileSystem.exists(recordDataFolder.resolve(storeName))) {
            SignalStore.openAsTemp(
                SignalStore.Companion.toStoreName(recordId),
                recordDataFolder
            ).use { store ->
                val ecgPulse = async { loadEcgPulse(store, recordId) }
                val ppgPulse = async { loadPpgPulse(store, recordId) }
                val spo2 = async { loadSpo2(store, recordId) }
                val temp = async { loadTemp(store, recordId) }
                val capno = async { loadCapno(store, recordId) }
                ClientDataRepositoryImpl.LoadEcgPulseResult(
                    ecgPulseList = ecgPulse.await(),
                    ppgPulseList = ppgPulse.await(),
                    spo2List = spo2.await(),
                    tempList = temp.await(),
                    capnoList = capno.await()
                )
            }
        } else {
            // Without a signal store every signal list is empty, while the other details are still
            // returned.
            ClientDataRepositoryImpl.LoadEcgPulseResult(
                ecgPulseList = emptyList(),
                ppgPulseList = emptyList(),
                spo2List = emptyList(),
                tempList = emptyList(),
                capnoList = emptyList()
            )
        }

        FullAnestheticRecord(
            record, patient,
            aux1Async.await(),
            aux2Async.await(),
            establishmentAsync.await(),
            responsibleAsync.await(),
            surgeonAsync.await(),
            result.ecgPulseList,
            result.ppgPulseList,
            result.spo2List,
            nibpListAsync.await(),
            result.tempList,
            eventsAsync.await(),
            drugListAsync.await(),
            result.capnoList
        )
    }
}

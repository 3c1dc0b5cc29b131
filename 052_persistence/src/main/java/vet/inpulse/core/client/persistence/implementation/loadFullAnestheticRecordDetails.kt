/*
 * Assembles a complete anesthetic record by loading its related entities and recorded signals at
 * the same time inside one coroutine scope. The patient loads first, and then the other lookups
 * start as async jobs. Signal series are read from the record's on-disk signal store when it
 * exists, and are otherwise replaced by empty lists. All results are awaited and passed to
 * FullAnestheticRecord, and because coroutineScope is used, a failure in any child cancels the
 * others and propagates to the caller.
 */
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
    return coroutineScope {
        // This runs before any async job starts, so a failed patient load throws through
        // getOrThrow before the other loads begin. A null patientId gives a null patient.
        val patient = record.patientId?.let { loadFullPatient(it).getOrThrow() }
        val aux1Async = async { aux1Async(record) }
        val aux2Async = async { aux2Async(record) }
        val establishmentAsync = async { establishmentAsync(record) }
        val responsibleAsync = async { responsibleAsync(record) }
        val surgeonAsync = async { loadSurgeon(record) }
        val nibpListAsync = async { nibpListAsync(recordId) }
        val drugListAsync = async { drugListAsync(recordId) }
        val eventsAsync = async { eventsAsync(recordId) }

        val storeName = SignalStore.Companion.toStoreName(recordId)
        // Signal data is only read when the record's signal store exists on disk
        val result = if (fileSystem.exists(recordDataFolder.resolve(storeName))) {
            SignalStore.openAsTemp(
                SignalStore.Companion.toStoreName(recordId),
                recordDataFolder
            ).use { store ->
                val ecgPulse = async { loadEcgPulseTimestamps(store, recordId) }
                val ppgPulse = async { loadPpgPulseTimestamps(store, recordId) }
                val spo2 = async { loadSpo2Samples(store, recordId) }
                val temp = async { loadTempSamples(store, recordId) }
                val capno = async { loadCapnoSamples(store, recordId) }
                // All five reads are awaited inside use, so the temporary store stays open until
                // every read has finished.
                ClientDataRepositoryImpl.LoadEcgPulseResult(
                    ecgPulseList = ecgPulse.await(),
                    ppgPulseList = ppgPulse.await(),
                    spo2List = spo2.await(),
                    tempList = temp.await(),
                    capnoList = capno.await()
                )
            }
        } else {
            // A missing store folder is treated as a record with no signal data, so every series
            // is empty instead of raising an error.
            ClientDataRepositoryImpl.LoadEcgPulseResult(
                ecgPulseList = emptyList(),
                ppgPulseList = emptyList(),
                spo2List = emptyList(),
                tempList = emptyList(),
                capnoList = emptyList()
            )
        }

        // The arguments are positional, so their order must follow the constructor's parameter
        // order.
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

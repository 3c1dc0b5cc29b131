/*
 * Seeds one test record twice: synthetic ECG samples go into a signal store named from the record
 * id, then a matching record is saved through the client repository.
 */
package test.ui.utils

import kotlin.math.sin
import kotlin.uuid.Uuid

import org.koin.core.Koin

import test.T

import vet.inpulse.app.InpulseSettings
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.signalstore.SignalStore

suspend fun Koin.createFakeRecord(recordId: kotlin.uuid.Uuid, settings: InpulseSettings){
    // use closes the store even if an insert throws.
    SignalStore.open(SignalStore.toStoreName(recordId), settings.recordDataFolder).use { store->
        store.insertRecord(recordId.toString())
        val wid = Uuid.random().toString()
        store.createEcgWaveform(wid, recordId.toString(), 1, 500.0f, 3)

        // Three identical sine-wave channels of synthetic ECG data
        val n = 20000
        // Each channel holds 20000 samples of sin(i / 10), about 63 samples per cycle.
        val channels = buildList {
            repeat(3) { c ->
                add(FloatArray(n) { i -> sin(i / 10.0).toFloat() })
            }
        }
        store.insertEcgWaveformData(wid, n, channels)
    }

    val client = scopeRegistry.rootScope.get<ClientDataRepository>().also {
        it.changeOrganization(kotlin.uuid.Uuid.random())
    }

    // getOrThrow turns a failed save into an exception for the caller.
    client.saveEcgRecord(T.ecgRecord(id = recordId)).getOrThrow()
}

package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import okio.Path.Companion.toOkioPath
import vet.inpulse.core.client.acquisition.persistence.internal.collectBatchedAndSave
import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.signalstore.SignalStore
import java.nio.file.Files
import kotlin.test.Test
import vet.inpulse.core.acquisition.utils.coroutines.collectBatched
import kotlin.time.Duration.Companion.milliseconds

class DebugTmpTest {
    @Test
    fun dbg() = runBlocking {
        val folder = Files.createTempDirectory("dbg").toOkioPath()
        val store = SignalStore.open("x.inpdat", folder)
        try { store.appendTempDataUncompressed("r", "w", listOf(TempSample(1, 2f, 3f))); println("DEBUG direct ok " + store.listTempWaveformsFromRecord("r")) } catch (e: Throwable) { println("DEBUG direct fail $e") }
        val s = MutableStateFlow(0)
        val job = launch {
            s.collectBatchedAndSave(240.milliseconds, 2, 100.milliseconds, { SignalStoreAcquisitionPersistence.CloseableWaveform("a") }) { w, data ->
                println("DEBUG batch $data")
            }
        }
        for (i in 1..8) { s.value = i; delay(60) }
        delay(400)
        job.cancelAndJoin()
        println("DEBUG done")
        val s2 = MutableStateFlow(0)
        val job2 = launch {
            s2.collectBatched(240.milliseconds, 2, 100.milliseconds, triggerOnBuffer = true) { data -> println("DEBUG cb $data") }
        }
        for (i in 1..8) { s2.value = i; delay(60) }
        delay(400)
        job2.cancelAndJoin()
        val job3 = launch {
            vet.inpulse.miroza.core.util.timeInterval(240.milliseconds, 100.milliseconds).collect { println("DEBUG tick $it") }
        }
        delay(600)
        job3.cancelAndJoin()
        println("DEBUG done2")
    }
}

/*
 * Checks that data written to a SignalStore reads back unchanged. The first test runs the float
 * and long array codecs on their own. The second writes one record with every signal kind,
 * compresses it and marks it finished inside one open store, then reopens the same name and folder
 * with openAsTemp and reads each series back. The second block depends on the first having run
 * compress and setRecordFinished before the store closed.
 */
package vet.inpulse.signalstore

import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.shared.models.EcgLeadData
import vet.inpulse.signalstore.data.PatientData

class SignalStoreRoundTripTest {
    /**
     * Each call creates a new directory under the system temp folder, named with a random Uuid, so
     * test runs never share store files.
     */
    private fun tempFolder(): Path =
        (FileSystem.SYSTEM_TEMPORARY_DIRECTORY / "signalstore-test-${Uuid.random()}").also { FileSystem.SYSTEM.createDirectories(it) }

    /**
     * Each frame depends only on its index n, so ecg(0, 700) followed by ecg(700, 300) equals
     * ecg(0, 1000) and the expected waveform can be rebuilt later. Timestamps start at 1000 and
     * step by 2.
     */
    private fun ecg(from: Int, count: Int) = List(count) { i ->
        val n = from + i
        EcgData(n, EcgLeadData(floatArrayOf(sin(n / 10f), -sin(n / 7f), n * 0.001f)), EcgLeadOff(n % 3), 1_000L + 2L * n)
    }

    @Test
    fun storageRoundTripsThroughProcessorsAndCompression() {
        // The decoder returns a buffer plus a count, and the buffer may be longer than the count,
        // so copyOf(size) trims it before comparing.
        val values = FloatArray(1001) { sin(it / 5f) * 3f }
        val storage = SignalStore.ecgStorage
        val (decoded, size) = storage.readFloatArray(storage.storeFloatArray(values))
        assertContentEquals(values, decoded.copyOf(size))
        // Mixes zero, a negative value and 2^40, which needs more than 32 bits, to exercise the
        // long encoding.
        val longs = longArrayOf(5, 0, -3, 1L shl 40, 7)
        val (l, n) = SignalStore.timestampStorage.readLongArray(SignalStore.timestampStorage.storeLongArray(longs))
        assertContentEquals(longs, l.copyOf(n))
    }

    @Test
    fun writeThenReadBackEverySignal() = runBlocking {
        val folder = tempFolder()
        val recordId = Uuid.random()
        val rid = recordId.toString()
        val name = SignalStore.toStoreName(recordId)
        val patient = PatientData.V1(1, 2, null, null, 12.5f, 1_000L)

        SignalStore.open(name, folder).use { store ->
            store.insertRecord(rid, patient)
            // Before setRecordFinished the loaded record carries the patient but a null finished
            // time.
            assertEquals(patient, store.loadRecord(rid)?.patient)
            assertNull(store.loadRecord(rid)?.finished)

            // ECG waveform in two chunks
            store.createEcgWaveform("ecg", rid, 1_000L, 500f, 3)
            // The two chunks add up to the 1000 frames that totalSamples must report after
            // reopening.
            store.insertEcgWaveformData("ecg", 3, ecg(0, 700))
            store.insertEcgWaveformData("ecg", 3, ecg(700, 300))

            // sample series appended raw, pulse timestamps in two batches
            store.appendEcgPulse(rid, "pulse", listOf(1_000L, 1_800L, 2_600L))
            // 256^3 = 16,777,216 is the latest timestamp written anywhere, so it becomes the upper
            // bound in the final range check.
            store.appendEcgPulse(rid, "pulse", listOf(3_400L, 256L * 256L * 256L))
            store.appendSpo2(rid, "spo2", listOf(Spo2Sample(1_500L, 97.5f), Spo2Sample(2_500L, 98f)))
            store.appendTempDataUncompressed(rid, "temp", listOf(TempSample(1_200L, 38.1f, 37.9f)))
            store.appendCapnoWaveformUncompressed(rid, "capno", listOf(CapnoSample(1_300L, 2, 38, 20), CapnoSample(1_400L, 0, 40, 21)))
            // 900 is the earliest timestamp written by any series, so it is the lower bound in the
            // final range check, and 400 must come back as startDeflationIndex.
            store.insertNibp(rid, "nibp", 600, 900L, 400, List(1200) { 180f - it * 0.1f }, null)

            // raw series read back before compression
            assertContentEquals(longArrayOf(1_000L, 1_800L, 2_600L, 3_400L, 256L * 256L * 256L), store.loadEcgPulse("pulse")!!.timestamps)
            store.compress()
            store.setRecordFinished(rid, 9_999L)
        }

        // Opens the files the first block left behind; the earlier store must already be closed by
        // use.
        SignalStore.openAsTemp(name, folder).use { store ->
            val record = assertNotNull(store.listAllRecords().single())
            assertEquals(9_999L, record.finished)

            val waveform = store.listEcgWaveformsFromRecord(rid).single()
            assertEquals(1_000, waveform.totalSamples)
            val channels = assertNotNull(store.loadEcgWaveformData("ecg"))
            val expected = ecg(0, 1_000)
            for (c in 0 until 3) assertContentEquals(FloatArray(1_000) { expected[it].leads.array[c] }, channels[c])
            // 1000 samples at the 500f given at creation span 2 seconds.
            assertEquals(2.seconds, store.totalEcgRecordedTime(rid))

            // series now come from the compressed rows
            assertEquals(listOf("pulse"), store.listEcgPulseWaveformsFromRecord(rid).map { it.id })
            assertContentEquals(longArrayOf(1_000L, 1_800L, 2_600L, 3_400L, 256L * 256L * 256L), store.loadEcgPulse("pulse")!!.timestamps)
            assertEquals(listOf(Spo2Sample(1_500L, 97.5f), Spo2Sample(2_500L, 98f)), store.loadSpo2("spo2")!!.spo2)
            assertEquals(listOf(TempSample(1_200L, 38.1f, 37.9f)), store.loadTemp("temp")!!.samples)
            assertEquals(listOf(CapnoSample(1_300L, 2, 38, 20), CapnoSample(1_400L, 0, 40, 21)), store.loadCapno("capno")!!.samples)

            val nibp = assertNotNull(store.loadNibp(store.listNibpWaveformsFromRecord(rid).single().id))
            assertEquals(400, nibp.startDeflationIndex)
            assertContentEquals(FloatArray(1200) { 180f - it * 0.1f }, nibp.rawData)

            // The range goes from the NIBP's 900 to the last pulse timestamp, so it covers every
            // series of the record.
            assertEquals(900L..256L * 256L * 256L, store.loadFirstAndLastSavedTimestamps(rid))
        }
        FileSystem.SYSTEM.deleteRecursively(folder)
    }
}

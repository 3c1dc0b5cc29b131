package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.Closeable
import java.util.Properties
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.IO
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import vet.inpulse.core.models.model.RecordMetadata
import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.signalstorage.SignalStorageDatabase
import vet.inpulse.signalstore.data.CapnoData
import vet.inpulse.signalstore.data.CapnoItem
import vet.inpulse.signalstore.data.EcgItem
import vet.inpulse.signalstore.data.EcgPulseData
import vet.inpulse.signalstore.data.EcgPulseItem
import vet.inpulse.signalstore.data.NibpData
import vet.inpulse.signalstore.data.NibpItem
import vet.inpulse.signalstore.data.NibpMetadata
import vet.inpulse.signalstore.data.PatientData
import vet.inpulse.signalstore.data.PpgItem
import vet.inpulse.signalstore.data.PpgPulseData
import vet.inpulse.signalstore.data.PpgPulseItem
import vet.inpulse.signalstore.data.RecordItem
import vet.inpulse.signalstore.data.Spo2Data
import vet.inpulse.signalstore.data.Spo2Item
import vet.inpulse.signalstore.data.TempData
import vet.inpulse.signalstore.data.TempItem

/**
 * One record's signals in a SQLite file (see [SignalStorageDatabase] for the tables).
 *
 * Waveforms (ECG, PPG) are written in compressed chunks as they arrive. Sample series (pulse
 * timestamps, SpO2, temperature, capnography) are appended raw to one row per series during the
 * acquisition and moved to compressed rows by [compress]. Reads accept either form.
 *
 * Writes run on [write], a single thread, so they never interleave; lookups run on [io] and blob
 * encoding on [process]. Close the store to release the file.
 */
class SignalStore private constructor(
    private val driver: SqlDriver,
    private val onClose: () -> Unit = {},
) : Closeable {
    // Blob columns are mapped through StorageAdapter; CapnoV1, Spo2V1 and TempV1 rows carry two
    // Storage columns (timestamps and values), so their adapters take it twice.
    internal val db: SignalStorageDatabase = SignalStorageDatabase(
        driver,
        CapnoV1Adapter = CapnoV1.Adapter(StorageAdapter, StorageAdapter),
        EcgDataV1Adapter = EcgDataV1.Adapter(StorageAdapter),
        EcgPulseV1Adapter = EcgPulseV1.Adapter(StorageAdapter),
        NibpV1Adapter = NibpV1.Adapter(StorageAdapter),
        PpgDataV1Adapter = PpgDataV1.Adapter(StorageAdapter),
        PpgPulseV1Adapter = PpgPulseV1.Adapter(StorageAdapter),
        Spo2V1Adapter = Spo2V1.Adapter(StorageAdapter, StorageAdapter),
        TempV1Adapter = TempV1.Adapter(StorageAdapter, StorageAdapter),
    )

    // Reads run here and may run in parallel with each other and with a write.
    internal val io: CoroutineContext = Dispatchers.IO
    // With parallelism limited to 1, at most one write block runs at a time, so a
    // count-then-insert sequence such as chunk numbering cannot interleave with another write from
    // this store.
    internal val write: CoroutineContext = Dispatchers.IO.limitedParallelism(1)
    // CPU-bound blob encoding runs on Default so it does not hold the single write thread or IO
    // threads.
    internal val process: CoroutineContext = Dispatchers.Default

    // Delegates to the companion, so every store instance shares one logger and one Json
    // configuration.
    internal val logger: LoggerInterface get() = Companion.logger
    internal val json: Json get() = Companion.json

    // The driver is closed before onClose, so the file is no longer in use when onClose runs (for
    // openAsTemp it deletes the copy).
    override fun close() {
        driver.close()
        onClose()
    }

    // ---------------------------------------------------------------- records

    suspend fun insertRecord(id: String, patient: PatientData? = null, metadata: RecordMetadata? = null) {
        // Patient data becomes JSON text and metadata goes through its own serialize; finished
        // starts null, marking the record as open.
        val row = Record(
            id = id,
            patient = patient?.let { json.encodeToString(PatientData.serializer(), it) },
            finished = null,
            metadata = metadata?.serialize(),
        )
        // Only the insert runs on the write context; the JSON encoding above runs on the caller's
        // context.
        withContext(write) { db.queryQueries.insertRecord(row) }
    }

    // The row is fetched on io, and toItem decodes the JSON after the context switch returns; an
    // unknown id gives null.
    suspend fun loadRecord(id: String): RecordItem? =
        withContext(io) { db.queryQueries.loadRecord(id).executeAsOneOrNull() }?.toItem()

    suspend fun listAllRecords(): List<RecordItem> =
        withContext(io) { db.queryQueries.listAllRecords().executeAsList() }.map { it.toItem() }

    // finished is the end time in epoch milliseconds; the id is passed second to the generated
    // query.
    suspend fun setRecordFinished(id: String, finished: Long) {
        withContext(write) { db.queryQueries.setRecordFinished(finished, id) }
    }

    // A patient text that fails to decode yields a null patient instead of an exception, so one
    // bad row does not break listAllRecords.
    private fun Record.toItem() = RecordItem(
        id = id,
        patient = patient?.let { runCatching { json.decodeFromString(PatientData.serializer(), it) }.getOrNull() },
        metadata = metadata?.let { RecordMetadata.fromJson(it) },
        finished = finished,
    )

    // ---------------------------------------------------------------- ECG waveforms

    suspend fun createEcgWaveform(waveformId: String, recordId: String, timestamp: Long, samplingRate: Float, channels: Int) {
        // Builds the waveform header with its third column null, the rate widened to Double and
        // the channel count to Long.
        val row = EcgV1(waveformId, recordId, null, timestamp, samplingRate.toDouble(), channels.toLong())
        withContext(write) { db.queryQueries.insertEcgWaveform(row) }
    }

    // Each item's sample count comes from a per-waveform total query; a missing total counts as 0,
    // and the Long is narrowed to Int.
    suspend fun listEcgWaveformsFromRecord(recordId: String): List<EcgItem> = withContext(io) {
        db.queryQueries.listEcgWaveformsFromRecord(recordId).executeAsList().map {
            EcgItem(it.id, it.timestamp, it.sampling_rate.toFloat(), it.channels.toInt(), (loadTotalEcgSamples(it.id) ?: 0L).toInt())
        }
    }

    /** Appends the samples of [data], split into [channels] leads, as the next chunk. */
    suspend fun insertEcgWaveformData(waveformId: String, channels: Int, data: List<EcgData>) {
        // An empty batch writes no chunk, so no zero-sample row takes a sequence number.
        if (data.isEmpty()) return
        // The batch size is the sample count per lead, and the default ECG storage is used.
        insertEcgWaveformDataChannels(channels, data, waveformId, data.size, ecgStorage)
    }

    /**
     * Appends the first [numSamples] values of each lead in [data] (d1, d2, v1..v6 in that order)
     * and optionally their lead-off flags as the next chunk.
     */
    suspend fun insertEcgWaveformData(
        waveformId: String,
        numSamples: Int,
        data: List<FloatArray>,
        leadOff: List<Int>? = null,
        storage: Storage = ecgStorage,
    ) {
        // Only the eight lead columns d1, d2 and v1..v6 exist, so more arrays than that are
        // rejected before any work is done.
        require(data.size <= ECG_COLUMNS) { "at most $ECG_COLUMNS ECG channels can be stored, got ${data.size}" }
        // The lead-off blob, when present, is appended after the channel blobs. For 3 leads plus
        // lead-off flags, blobs holds 4 entries: indices 0..2 are leads and 3 is lead-off.
        val blobs = withContext(process) {
            data.map { compressEcgChannel(storage, it, numSamples) } + listOfNotNull(leadOff?.let { compressLeadOff(leadOffStorage, it) })
        }
        val channelBlobs = blobs.take(data.size)
        // Takes the last blob only when leadOff was given; otherwise the last entry would be a
        // lead blob.
        val leadOffBlob = if (leadOff != null) blobs.last() else null
        withContext(write) {
            // The count and the insert run in one transaction on the write thread. The new chunk's
            // sequence is the number of chunks before it (0 for the first, then 1, 2 and so on),
            // which keeps sequences contiguous from 0.
            db.queryQueries.transaction {
                val row = EcgDataV1(
                    ecg_id = waveformId,
                    sequence = db.queryQueries.countChunksFromEcgWaveform(waveformId).executeAsOne(),
                    samples = numSamples.toLong(),
                    storage = storage,
                    d1 = channelBlobs.getOrNull(0), d2 = channelBlobs.getOrNull(1),
                    v1 = channelBlobs.getOrNull(2), v2 = channelBlobs.getOrNull(3),
                    v3 = channelBlobs.getOrNull(4), v4 = channelBlobs.getOrNull(5),
                    v5 = channelBlobs.getOrNull(6), v6 = channelBlobs.getOrNull(7),
                    lead_off = leadOffBlob,
                )
                db.queryQueries.insertEcgWaveformData(row)
            }
        }
    }

    /** All samples of the waveform, one array per channel, or null when it does not exist. */
    suspend fun loadEcgWaveformData(waveformId: String): Array<FloatArray>? = withContext(io) {
        // A waveform without a header row gives null, not an empty array.
        val header = loadEcgHeader(waveformId) ?: return@withContext null
        val channels = header.channels.toInt()
        // Chunks are fetched by sequence from 0 up to the stored count, which matches how inserts
        // number them; a null count means no chunks.
        val chunks = (0 until (countEcgWaveformChunks(waveformId) ?: 0L)).map { fetchEcgWaveformChunk(waveformId, it) }
        // The output length is the sum of the declared per-chunk sample counts, for example chunks
        // of 250, 250 and 100 give 600 per channel.
        val total = chunks.sumOf { it.samples }.toInt()
        val output = Array(channels) { FloatArray(total) }
        var position = 0
        for (chunk in chunks) {
            val columns = listOf(chunk.d1, chunk.d2, chunk.v1, chunk.v2, chunk.v3, chunk.v4, chunk.v5, chunk.v6)
            for (c in 0 until channels) {
                // A chunk without this lead's column leaves zeros in its span of the output.
                val blob = columns[c] ?: continue
                // The chunk's sample count, kept at least 1, is passed to the decoder, which
                // returns the values and how many are valid.
                val (values, size) = chunk.storage.readFloatArray(blob, chunk.samples.toInt().coerceAtLeast(1))
                // At most chunk.samples values are copied, so a longer decoded array cannot spill
                // into the next chunk's span. For example, a 250-sample chunk at position 500
                // fills indices 500..749.
                values.copyInto(output[c], position, 0, minOf(size, chunk.samples.toInt()))
            }
            // The position advances by the declared count even when a column was missing or short,
            // so all channels stay aligned chunk by chunk.
            position += chunk.samples.toInt()
        }
        output
    }

    // Sums samples divided by sampling rate for every waveform of the record; for example, 5000
    // samples at 250 Hz add 20 s. Waveforms with a rate of 0 or less are skipped.
    suspend fun totalEcgRecordedTime(recordId: String): Duration = withContext(io) {
        db.queryQueries.listEcgWaveformsFromRecord(recordId).executeAsList().fold(Duration.ZERO) { acc, wf ->
            val samples = loadTotalEcgSamples(wf.id) ?: 0L
            if (wf.sampling_rate > 0) acc + (samples / wf.sampling_rate).seconds else acc
        }
    }

    // ---------------------------------------------------------------- PPG waveforms

    suspend fun createPpgWaveform(waveformId: String, recordId: String, createdTimestamp: Long, samplingFrequency: Float) {
        // Same header layout as ECG without a channel count; the third column is left null.
        val row = PpgV1(waveformId, recordId, null, createdTimestamp, samplingFrequency.toDouble())
        withContext(write) { db.queryQueries.insertPpgWaveform(row) }
    }

    suspend fun listPpgWaveformsFromRecord(recordId: String): List<PpgItem> = withContext(io) {
        db.queryQueries.listPpgWaveformsFromRecord(recordId).executeAsList()
            .map { PpgItem(it.id, it.sampling_rate.toFloat(), it.timestamp) }
    }

    /** Appends the red and infrared samples of [samples] as the next chunk. */
    suspend fun insertPpgWaveformData(waveformId: String, samples: List<PpgData>, storage: Storage = ppgStorage) {
        // An empty batch writes nothing, so no empty chunk takes a sequence number.
        if (samples.isEmpty()) return
        // Red and infrared blobs are built over the whole batch range 0 until samples.size, inside
        // a scope tied to this call.
        val (red, ir) = coroutineScope { compressPpgChannels(samples, this@SignalStore, storage, 0, samples.size) }
        withContext(write) {
            db.queryQueries.transaction {
                // The sequence is the count of existing chunks, read in the same transaction as
                // the insert, just as for ECG.
                val sequence = db.queryQueries.countChunksFromPpgWaveform(waveformId).executeAsOne()
                db.queryQueries.insertPpgWaveformData(PpgDataV1(waveformId, sequence, samples.size.toLong(), storage, red, ir))
            }
        }
    }

    /** Red and infrared samples of the waveform, or null when it does not exist. */
    suspend fun loadPpgWaveformData(waveformId: String): Array<FloatArray>? = withContext(io) {
        // The header lookup only checks existence; its fields are not used.
        db.queryQueries.loadPpgWaveform(waveformId).executeAsOneOrNull() ?: return@withContext null
        val count = db.queryQueries.countChunksFromPpgWaveform(waveformId).executeAsOne()
        // Chunks are loaded by sequence 0 until count, which relies on the contiguous numbering
        // the insert maintains.
        val chunks = (0 until count).map { db.queryQueries.loadPpgWaveformData(waveformId, it).executeAsOne() }
        // take(n) keeps only the valid decoded values of each chunk before the chunks are joined
        // in sequence order.
        val red = chunks.flatMap { chunk -> chunk.storage.readFloatArray(chunk.red).let { (v, n) -> v.take(n) } }
        val ir = chunks.flatMap { chunk -> chunk.storage.readFloatArray(chunk.ir).let { (v, n) -> v.take(n) } }
        arrayOf(red.toFloatArray(), ir.toFloatArray())
    }

    // Same duration rule as ECG: total samples over rate per waveform, with non-positive rates
    // skipped and a missing sum counted as 0.
    suspend fun totalPpgRecordedTime(recordId: String): Duration = withContext(io) {
        db.queryQueries.listPpgWaveformsFromRecord(recordId).executeAsList().fold(Duration.ZERO) { acc, wf ->
            val samples = db.queryQueries.totalPpgSamples(wf.id).executeAsOneOrNull()?.sum ?: 0L
            if (wf.sampling_rate > 0) acc + (samples / wf.sampling_rate).seconds else acc
        }
    }

    // ---------------------------------------------------------------- NIBP

    /** Stores one NIBP measurement: the raw pressure curve with its deflation start. */
    suspend fun insertNibp(
        recordId: String,
        waveformId: String,
        samplingRate: Int,
        timestamp: Long,
        startDeflationIndex: Int,
        rawData: List<Float>,
        metadata: NibpMetadata?,
    ) {
        // The curve is encoded on the process context with nibpStorage, and the same storage is
        // passed on so the row records how to decode it.
        val blob = withContext(process) { insertNibpFloatList(nibpStorage, rawData) }
        insertNibpRecord(metadata, startDeflationIndex, samplingRate.toFloat(), waveformId, recordId, timestamp, nibpStorage, blob)
    }

    suspend fun listNibpWaveformsFromRecord(recordId: String): List<NibpItem> = withContext(io) {
        db.queryQueries.listNibpWaveformsFromRecord(recordId).executeAsList().map { NibpItem(it.id, it.timestamp) }
    }

    // Each NIBP row holds the whole curve in one blob, so no chunk assembly is needed.
    suspend fun loadNibp(waveformId: String): NibpData? = withContext(io) {
        val row = loadNibpEntity(waveformId) ?: return@withContext null
        // The decoder returns the array and its valid length; copyOf(size) trims anything beyond
        // that length.
        val (values, size) = row.storage.readFloatArray(row.data_)
        NibpData(
            id = row.id,
            recordId = row.record_id,
            timestamp = row.timestamp,
            startDeflationIndex = row.start_deflation_index.toInt(),
            rawData = values.copyOf(size),
            meta = row.meta?.let { runCatching { json.decodeFromString(NibpMetadata.serializer().nullable, it) }.getOrNull() },
        )
    }

    // ---------------------------------------------------------------- sample series

    suspend fun listTempWaveformsFromRecord(recordId: String): List<TempItem> = withContext(io) {
        // Ids from the compressed and the uncompressed tables are concatenated, compressed first.
        db.queryQueries.listTempWaveformsFromRecord(recordId).executeAsList().map { TempItem(it.id) } +
            db.queryQueries.listTempUncompressedWaveformsFromRecord(recordId).executeAsList().map { TempItem(it.id) }
    }

    suspend fun loadTemp(id: String): TempData? = withContext(io) {
        // The compressed form is tried first, and the uncompressed row is used only when no
        // compressed row has this id.
        loadCompressedLoaded(id)?.let { return@withContext toTempData(it) }
        // The raw blob is decoded straight into samples, and its metadata is passed through.
        loadUncompressedLoaded(id)?.let { TempData(it.id, it.record_id, it.meta, it.data_.decodeToTempList()) }
    }

    suspend fun listSpo2WaveformsFromRecord(recordId: String): List<Spo2Item> = withContext(io) {
        db.queryQueries.listSpo2WaveformsFromRecord(recordId).executeAsList().map { Spo2Item(it.id) } +
            db.queryQueries.listSpo2UncompressedWaveformsFromRecord(recordId).executeAsList().map { Spo2Item(it.id) }
    }

    suspend fun loadSpo2(id: String): Spo2Data? = withContext(io) {
        // Same fallback order as temperature: compressed row first, then the raw appended blob.
        loadSpo2CompressedRecord(id)?.let { return@withContext decodeSpo2Compressed(it) }
        loadSpo2UncompressedRecord(id)?.let { Spo2Data(it.id, it.record_id, it.meta, it.data_.decodeToSpo2List()) }
    }

    suspend fun listCapnoWaveformsFromRecord(recordId: String): List<CapnoItem> = withContext(io) {
        db.queryQueries.listCapnoWaveformsFromRecord(recordId).executeAsList().map { CapnoItem(it.id) } +
            db.queryQueries.listCapnoUncompressedWaveformsFromRecord(recordId).executeAsList().map { CapnoItem(it.id) }
    }

    suspend fun loadCapno(id: String): CapnoData? = withContext(io) {
        // Same fallback order: compressed row first, then the raw blob.
        fetchCapno(id)?.let { return@withContext decodeCompressedCapno(it) }
        fetchCapnoUncompressed(id)?.let { CapnoData(it.id, it.record_id, it.meta, it.data_.decodeToCapnoList()) }
    }

    suspend fun listEcgPulseWaveformsFromRecord(recordId: String): List<EcgPulseItem> = withContext(io) {
        db.queryQueries.listEcgPulseWaveformsFromRecord(recordId).executeAsList().map { EcgPulseItem(it.id) } +
            db.queryQueries.listEcgPulseUncompressedWaveformsFromRecord(recordId).executeAsList().map { EcgPulseItem(it.id) }
    }

    suspend fun loadEcgPulse(id: String): EcgPulseData? = withContext(io) {
        // Compressed first, then uncompressed; both paths yield pulse timestamps.
        fetchEcgPulse(id)?.let { return@withContext decodeCompressedEcgPulse(it) }
        fetchEcgPulseUncompressed(id)?.let { decodeUncompressedEcgPulse(it) }
    }

    suspend fun listPpgPulseWaveformsFromRecord(recordId: String): List<PpgPulseItem> = withContext(io) {
        db.queryQueries.listPpgPulseWaveformsFromRecord(recordId).executeAsList().map { PpgPulseItem(it.id) } +
            db.queryQueries.listPpgPulseUncompressedWaveformsFromRecord(recordId).executeAsList().map { PpgPulseItem(it.id) }
    }

    suspend fun loadPpgPulse(id: String): PpgPulseData? = withContext(io) {
        // Compressed first, then uncompressed, as for ECG pulses.
        loadPpgPulseCompressedRecord(id)?.let { return@withContext decodePpgPulseCompressed(it) }
        loadPpgPulseUncompressedRecord(id)?.let { decodePpgPulseUncompressed(it) }
    }

    /**
     * Earliest and latest timestamp saved for the record across its pulse, SpO2, temperature,
     * capnography and NIBP series, or null when none holds a sample.
     */
    suspend fun loadFirstAndLastSavedTimestamps(recordId: String): LongRange? {
        // Every series of the record is loaded and decoded in full, one after another, just to
        // collect timestamps, so cost grows with all stored samples. NIBP contributes only each
        // measurement's own timestamp from the list.
        val timestamps = buildList {
            listEcgPulseWaveformsFromRecord(recordId).forEach { item -> loadEcgPulse(item.id)?.timestamps?.let { addAll(it.asList()) } }
            listPpgPulseWaveformsFromRecord(recordId).forEach { item -> loadPpgPulse(item.id)?.timestamps?.let { addAll(it.asList()) } }
            listSpo2WaveformsFromRecord(recordId).forEach { item -> loadSpo2(item.id)?.spo2?.forEach { add(it.timestamp) } }
            listTempWaveformsFromRecord(recordId).forEach { item -> loadTemp(item.id)?.samples?.forEach { add(it.timestamp) } }
            listCapnoWaveformsFromRecord(recordId).forEach { item -> loadCapno(item.id)?.samples?.forEach { add(it.timestamp) } }
            listNibpWaveformsFromRecord(recordId).forEach { add(it.timestamp) }
        }
        // No samples in any series gives null, not an empty range.
        if (timestamps.isEmpty()) return null
        // For example, timestamps 1200, 900 and 1500 give the range 900..1500.
        return timestamps.min()..timestamps.max()
    }

    /** Absolute timestamps from a blob written as differences (see [differentialCompressLongs]). */
    internal fun loadTimestamps(storage: Storage, blob: ByteArray): LongArray {
        // The decoder returns the array and its valid count; only that count is used below.
        val (diffs, size) = storage.readLongArray(blob)
        // An empty blob gives an empty array without running the decoder.
        if (size == 0) return LongArray(0)
        val output = LongArray(size)
        // Rebuilds absolute values from the stored differences, limited to the valid length.
        differentialDecompressLongs(diffs, output, length = size)
        return output
    }

    // ---------------------------------------------------------------- compression of series

    internal suspend fun compressEcgPulse() {
        // Each uncompressed pulse row is handled in turn: load, decode the raw Longs, encode the
        // differences on process, then hand the result to the write helper.
        for (id in listUncompressedEcgPulseIds()) {
            val raw = loadUncompressedEcgPulse(id)
            val timestamps = raw.data_.decodeToLongArray()
            val blob = withContext(process) { storeTimestamps(timestamps) }
            withContext(write) {
                // The compressed row copies id, record and metadata and records timestampStorage,
                // so loads know how to decode it; the raw row is passed along as well.
                saveCompressedEcgPulse(EcgPulseV1(raw.id, raw.record_id, raw.meta, timestampStorage, blob), raw)
            }
        }
    }

    internal suspend fun compressPpgPulse() {
        // Same per-row steps as ECG pulses, using the PPG pulse tables.
        for (id in listPpgPulseUncompressedIds()) {
            val raw = loadPpgPulseUncompressed(id)
            val timestamps = raw.data_.decodeToLongArray()
            val blob = withContext(process) { storeTimestamps(timestamps) }
            withContext(write) {
                compressPpgPulseWrite(PpgPulseV1(raw.id, raw.record_id, raw.meta, timestampStorage, blob), raw)
            }
        }
    }

    internal suspend fun compressSpo2() {
        for (id in listSpo2UncompressedIds()) {
            val raw = loadSpo2Uncompressed(id)
            val samples = raw.data_.decodeToSpo2List()
            // Timestamps and values become two separate blobs, each with its own Storage column,
            // so they can be decoded independently.
            val row = withContext(process) {
                Spo2V1(
                    id = raw.id, record_id = raw.record_id, meta = raw.meta,
                    timestamp_storage = timestampStorage,
                    timestamp = storeTimestamps(LongArray(samples.size) { samples[it].timestamp }),
                    spo2_storage = valueStorage,
                    spo2 = valueStorage.storeFloatList(samples.map { it.value }),
                )
            }
            // Only the database write runs on the write thread; decoding and encoding stay on the
            // other contexts.
            withContext(write) { compressSpo2Write(row, raw.id) }
        }
    }

    internal suspend fun compressTemp() {
        for (id in listTempUncompressedIds()) {
            val raw = loadTempUncompressed(id)
            val samples = raw.data_.decodeToTempList()
            // Each temperature sample holds two readings, t1 and t2, stored as two float blobs
            // that share one timestamp blob.
            val row = withContext(process) {
                TempV1(
                    id = raw.id, record_id = raw.record_id, meta = raw.meta,
                    timestamp_storage = timestampStorage,
                    timestamp = storeTimestamps(LongArray(samples.size) { samples[it].timestamp }),
                    temp_storage = valueStorage,
                    temp1 = valueStorage.storeFloatList(samples.map { it.t1 }),
                    temp2 = valueStorage.storeFloatList(samples.map { it.t2 }),
                )
            }
            withContext(write) { compressTempWrite(row, raw.id) }
        }
    }

    internal suspend fun compressCapno() {
        for (id in listUncompressedCapnoIds()) {
            val raw = loadUncompressedCapno(id)
            val samples = raw.data_.decodeToCapnoList()
            // The three capnography values become three Int8 blobs sharing one timestamp blob, in
            // sample order.
            val row = withContext(process) {
                CapnoV1(
                    id = raw.id, record_id = raw.record_id, meta = raw.meta,
                    timestamp_storage = timestampStorage,
                    timestamp = storeTimestamps(LongArray(samples.size) { samples[it].timestamp }),
                    values_storage = capnoStorage,
                    etco2 = capnoStorage.storeIntList(samples.map { it.etCO2 }),
                    ico2 = capnoStorage.storeIntList(samples.map { it.inspiredCO2 }),
                    resp_rate = capnoStorage.storeIntList(samples.map { it.respRate }),
                )
            }
            withContext(write) { saveCompressedCapno(row, raw.id) }
        }
    }

    /** Timestamps stored as differences, which stay small and compress well. */
    private fun storeTimestamps(timestamps: LongArray): ByteArray {
        // An empty series is stored as an empty array and skips the difference step.
        if (timestamps.isEmpty()) return timestampStorage.storeLongArray(timestamps)
        val diffs = LongArray(timestamps.size)
        // Differences between neighbouring timestamps stay small, which is what the varint
        // timestamp storage packs tightly.
        differentialCompressLongs(timestamps, diffs)
        return timestampStorage.storeLongArray(diffs)
    }

    /** Compresses the ECG and PPG pulse, SpO2, temperature and capnography series concurrently. */
    suspend fun compress() {
        // Returns only after all launches finish; a failure in one cancels the others and is rethrown.
        coroutineScope {
            // Each series type is compressed in its own coroutine. Encoding overlaps, but the
            // database writes still run one at a time on the write context.
            launch {
                compressEcgPulse()
            }
            launch {
                compressPpgPulse()
            }
            // SpO2, temperature and capnography run through their Step functions, not directly
            // through compressSpo2, compressTemp or compressCapno above.
            launch {
                compressSpo2Step()
            }
            launch {
                compressTempStep()
            }
            launch {
                compressCapnoStep()
            }
        }
    }

    // Appends ECG pulse timestamps to the raw row for waveformId, or creates that row under
    // recordId with no metadata when none exists.
    suspend fun appendEcgPulse(
        recordId: String, waveformId: String, data: List<Long>
    ) {
        // Encoding runs on the caller's context before any database access.
        val blob = data.encodeFromLongArray()
        // Existence is checked on io. The append or insert then runs on the write thread, and
        // recordId matters only when a row is created.
        val exists = withContext(io) {
            db.queryQueries.loadEcgPulseUncompressed(waveformId).executeAsOneOrNull() != null
        }
        withContext(write) {
            if (exists) {
                db.queryQueries.addEcgPulseDataUncompressed(blob, waveformId)
            } else {
                db.queryQueries.insertEcgPulseUncompressed(
                    EcgPulseV1Uncompressed(
                        id = waveformId,
                        record_id = recordId,
                        meta = null,
                        data_ = blob
                    )
                )
            }
        }
    }

    /**
     * Appends PPG pulse values to the row for waveformId, inserting it under recordId with no
     * metadata if absent.
     */
    suspend fun appendPpgPulseUncompressed(
        recordId: String, waveformId: String, data: List<Long>
    ) {
        // The blob is encoded before any database access; later calls append to the same row and
        // leave its record unchanged.
        val blob = data.encodeFromLongArray()
        val exists = withContext(io) {
            db.queryQueries.loadPpgPulseWaveformUncompressed(waveformId).executeAsOneOrNull() != null
        }
        withContext(write) {
            if (exists) {
                db.queryQueries.addPpgPulseDataUncompressed(blob, waveformId)
            } else {
                db.queryQueries.insertPpgPulseWaveformUncompressed(
                    PpgPulseV1Uncompressed(
                        id = waveformId,
                        record_id = recordId,
                        meta = null,
                        data_ = blob
                    )
                )
            }
        }
    }

    // Appends SpO2 samples to the raw row for waveformId, creating the row under recordId with
    // null metadata on the first call.
    suspend fun appendSpo2(
        recordId: String,
        waveformId: String,
        data: List<Spo2Sample>
    ) {
        // Each call encodes only its own batch; the query appends it to what the row already
        // holds.
        val blob = data.encodeFromSpo2List()
        val exists = withContext(io) {
            db.queryQueries.loadSpo2WaveformUncompressed(waveformId).executeAsOneOrNull() != null
        }
        withContext(write) {
            if (exists) {
                db.queryQueries.addSpo2DataUncompressed(blob, waveformId)
            } else {
                db.queryQueries.insertSpo2WaveformUncompressed(
                    Spo2V1Uncompressed(
                        waveformId,
                        recordId,
                        null,
                        blob
                    )
                )
            }
        }
    }

    // Appends temperature samples to the raw row for waveformId, creating it under recordId with
    // null metadata when it does not exist yet.
    suspend fun appendTempDataUncompressed(
        recordId: String,
        waveformId: String,
        data: List<TempSample>
    ) {
        val blob = data.encodeFromTempList()
        val exists = withContext(io) {
            // Only the uncompressed table is checked, so a series already moved by compress gets a
            // new raw row.
            db.queryQueries.loadTempWaveformUncompressed(waveformId).executeAsOneOrNull() != null
        }
        withContext(write) {
            if (exists) {
                db.queryQueries.addTempData(blob, waveformId)
            } else {
                db.queryQueries.insertTempWaveformUncompressed(
                    TempV1Uncompressed(
                        waveformId,
                        recordId,
                        null,
                        blob
                    )
                )
            }
        }
    }

    /**
     * Appends samples to the row for waveformId, creating that row (with no metadata) on the
     * first call. Later calls never change recordId.
     */
    suspend fun appendCapnoWaveformUncompressed(
        recordId: String, waveformId: String, samples: List<CapnoSample>
    ) {
        // Encoding happens before the existence check and write, on the caller's context.
        val blob = samples.encodeFromCapnoList()
        val exists = withContext(io) {
            db.queryQueries.loadCapnoWaveformUncompressed(waveformId).executeAsOneOrNull() != null
        }
        withContext(write) {
            if (exists) {
                db.queryQueries.addCapnoDataUncompressed(blob, waveformId)
            } else {
                db.queryQueries.insertCapnoWaveformUncompressed(
                    CapnoV1Uncompressed(
                        id = waveformId,
                        record_id = recordId,
                        meta = null,
                        data_ = blob
                    )
                )
            }
        }
    }

    companion object {
        val logger: LoggerInterface = signalStoreLogModule.getLogger("SignalStore")

        /**
         * ignoreUnknownKeys lets patient and NIBP metadata JSON with extra fields still decode.
         */
        internal val json = Json { ignoreUnknownKeys = true }

        /**
         * Matches the eight lead columns of an ECG chunk row.
         */
        private const val ECG_COLUMNS = 8

        /** Float samples: bytes grouped by significance, then deflated. */
        val ecgStorage = Storage(DataType.Float32, listOf(Processor.ByteReorder(4)), Compression.Deflate)
        /**
         * PPG, NIBP and series values share the ECG float storage. Each row stores the Storage it
         * was written with, and loads decode with the row's value, not with these constants.
         */
        val ppgStorage = ecgStorage
        val nibpStorage = ecgStorage
        val valueStorage = ecgStorage

        /** Timestamp differences as varints, deflated. */
        val timestampStorage = Storage(DataType.Varint, null, Compression.Deflate)
        /**
         * Lead-off flags use the same varint-and-deflate layout as timestamps.
         */
        val leadOffStorage = Storage(DataType.Varint, null, Compression.Deflate)

        /** Capnography values fit in one byte each. */
        val capnoStorage = Storage(DataType.Int8, null, Compression.Deflate)

        /** File name of the store of a record. */
        fun toStoreName(recordId: Uuid): String = "$recordId.inpdat"

        /** Opens (creating or upgrading when needed) the store file [name] in [folder]. */
        fun open(name: String, folder: Path): SignalStore {
            // The folder is created first because SQLite creates the database file but not missing
            // directories.
            FileSystem.SYSTEM.createDirectories(folder)
            // The driver opens or creates the file at folder/name, and the schema step follows.
            return openWithDriver(sqliteDriver(folder / name))
        }

        /**
         * Opens a private copy of the store file [fileName] in [tempDir], deleted on close, so
         * reading never changes or locks the original (for instance while it is being uploaded).
         * A missing file gives an empty store.
         */
        fun openAsTemp(fileName: String, tempDir: Path): SignalStore {
            val fs = FileSystem.SYSTEM
            val original = tempDir / fileName
            // A random id in the copy name keeps concurrent opens of the same file on separate
            // copies.
            val copy = FileSystem.SYSTEM_TEMPORARY_DIRECTORY / "signalstore-${Uuid.random()}-$fileName"
            // When the original is missing, nothing is copied, SQLite creates an empty file at the
            // copy path and the schema is created on it.
            if (fs.exists(original)) fs.copy(original, copy)
            // onClose deletes the copy after the driver closes; mustExist = false avoids an error
            // if it is already gone.
            return openWithDriver(sqliteDriver(copy)) { fs.delete(copy, mustExist = false) }
        }

        /** Uses [driver] as the store, creating or upgrading its tables when needed. */
        fun openWithDriver(driver: SqlDriver): SignalStore = openWithDriver(driver) {}

        private fun openWithDriver(driver: SqlDriver, onClose: () -> Unit): SignalStore {
            val schema = SignalStorageDatabase.Schema
            // An empty result or a null value both count as version 0.
            val version = driver.executeQuery(null, "PRAGMA user_version", { cursor ->
                QueryResult.Value(if (cursor.next().value) cursor.getLong(0) ?: 0L else 0L)
            }, 0).value
            when {
                version == 0L -> schema.create(driver)
                version < schema.version -> schema.migrate(driver, version, schema.version)
            }
            // The version is written after both create and migrate, so the next open skips them.
            if (version < schema.version) driver.execute(null, "PRAGMA user_version = ${schema.version}", 0)
            return SignalStore(driver, onClose)
        }

        /**
         * foreign_keys is passed as a connection property so SQLite enforces foreign-key
         * constraints on this connection.
         */
        private fun sqliteDriver(file: Path): SqlDriver =
            JdbcSqliteDriver("jdbc:sqlite:$file", Properties().apply { put("foreign_keys", "true") })
    }
}
